/*
 * Drives hole-by-hole score entry for one group of a competition. It picks a starting group from
 * the passed GolconBean and loads every member's per-hole scores from the server in a background
 * task. It then shows one row per member of the current group for the current hole. Pending input
 * lives on the EntryScoreInfoBean rows as score and comment, where null means untouched, until a
 * save sends it with Api.setScore and then copies it into the members' MemberScoreBean lists or
 * reloads them. Moves between holes, groups and other screens go through confirmSave, and
 * updateMember must set the member index range before hasAllScore, updateHole or save read the
 * rows.
 */
package jp.co.taltevan.golco18.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.taltevan.golco18.R;
import jp.co.taltevan.golco18.adapter.EntryScoreAdapter;
import jp.co.taltevan.golco18.bean.CompeInfoBean;
import jp.co.taltevan.golco18.bean.CourseHoleBean;
import jp.co.taltevan.golco18.bean.EntryScoreInfoBean;
import jp.co.taltevan.golco18.bean.GolconBean;
import jp.co.taltevan.golco18.bean.GroupInfoBean;
import jp.co.taltevan.golco18.bean.MemberInfoBean;
import jp.co.taltevan.golco18.bean.MemberScoreBean;
import jp.co.taltevan.golco18.util.StringUtil;
import jp.co.taltevan.golco18.web.Api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * スコア入力
 */
public class EntryScoreActivity extends AbstractListActivity implements View.OnClickListener {

    /** スコア一覧をロードするタスクID */
    private final int TASK_ID_LOAD_SCORE = 1;
    
    /** スコアを保存するタスクID */
    private final int TASK_ID_SAVE_SCORE = 2;
    
    /** スコアを保存してアクションを実行するタスクID */
    private final int TASK_ID_SAVE_SCORE_WITH_ACTION = 3;
    
    /**
     * Holds the most recently started background task. Each load or save creates a new one with
     * one of the TASK_ID values, which inBackground and postExecute switch on.
     */
    private LoadingAsyncTask mLoadingAsyncTask;
    
    /**
     * Competition data from the "entGolconBean" extra, holding members, groups, holes and
     * per-member score lists. It is passed on to the next screen after clearCache(false).
     */
    private GolconBean mGolconBean;
    
    private TextView mLblTitle;
    
    /** 一覧アダプタ */
    private EntryScoreAdapter mAdapter;
    
    /** 現在組 */
    private GroupInfoBean mGroup;
    
    /** 現在ホール */
    private int mHole;
    
    /** グループ表示レイアウト */
    private LinearLayout mLayoutGroup;
    
    /** 現在組ラベル */
    private TextView mLblGroup;
    
    /** ホール画像 */
    private ImageView mImgHole;
    
    /** PARラベル */
    private TextView mLblPar;
    
    /** HDCPラベル */
    private TextView mLblHandi;
    
    /** 前ホールボタン */
    private Button mBtnPrevHole;
    
    /** 次ホールボタン */
    private Button mBtnNextHole;
    
    /** スコア保存ボタン */
    private Button mBtnSaveScore;
    
    /** スコア編集ボタン */
    private Button mBtnEditScore;
    
    /** フッターボタンレイアウト */
    private LinearLayout mLayoutFooterButtons;
    
    /** スコア入力ボタン */
    private Button mBtnInputScore;
    
    /** 編集状態 */
    private boolean mEditing;
    
    /**
     * First index, inclusive, of the current group's members in MemberInfoList; it is -1 until
     * updateMember finds a match.
     */
    private int mMemberIndexStart;
    
    /**
     * Last index, inclusive, of the current group's members. Row position p in mItems maps to
     * member index mMemberIndexStart + p.
     */
    private int mMemberIndexEnd;
    
    /**
     * Set only after a load completes, so onResume repeats the load until one succeeds and skips
     * it afterwards.
     */
    private boolean mScoreLoaded;
    
    /**
     * Rows shown by the adapter, one per member of the current group. Their score and comment hold
     * unsaved input for mHole.
     */
    private List<EntryScoreInfoBean> mItems;
    
    /**
     * Calling screen name from the "parent_activity" extra. With status 2, "G130" sends the back
     * key to the leaderboard instead of hole by hole.
     */
    private String mParent;
    
    /**
     * Message shown by dialog 18; validate sets it before calling showDialog.
     */
    private String mErrorMessage;
    
    /**
     * Help overlays shown by btnHowTo and hidden by tapping either overlay or the close button.
     */
    private LinearLayout mScoreHelpLayout1;
    private LinearLayout mScoreHelpLayout2;
    
    /**
     * Duration in milliseconds of both the help fade-in and fade-out.
     */
    private static final long HELP_FADE_DURATION = 350;
    
    /**
     * Wires the views and click handlers, builds the adapter over mItems and picks the initial
     * group. The scores themselves are loaded later, from onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry_score);
        
        // Without extras, an empty GolconBean with an empty CompeInfoBean is used so the status
        // checks below have an object to read.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            mGolconBean = new GolconBean();
            mGolconBean.entCompeInfoBean = new CompeInfoBean();
        } else {
            mGolconBean = (GolconBean) extras.getSerializable("entGolconBean");
            mParent = extras.getString("parent_activity");
        }
        
        mLblTitle = (TextView) findViewById(R.id.lblTitle);
        
        mLayoutGroup = (LinearLayout) findViewById(R.id.layoutGroup);
        mLblGroup = (TextView) findViewById(R.id.lblGroup);
        
        mImgHole = (ImageView) findViewById(R.id.imgHole);
        
        mLblPar = (TextView) findViewById(R.id.lblPar);
        mLblHandi = (TextView) findViewById(R.id.lblHandi);
        
        Button btnHowTo = (Button) findViewById(R.id.btnHowTo);
        btnHowTo.setOnClickListener(this);
        Button btnPrevGroup = (Button) findViewById(R.id.btnPrevGroup);
        btnPrevGroup.setOnClickListener(this);
        Button btnNextGroup = (Button) findViewById(R.id.btnNextGroup);
        btnNextGroup.setOnClickListener(this);
        
        mBtnSaveScore = (Button) findViewById(R.id.btnSaveScore);
        mBtnSaveScore.setOnClickListener(this);
        mBtnEditScore = (Button) findViewById(R.id.btnEditScore);
        mBtnEditScore.setOnClickListener(this);
        
        mBtnPrevHole = (Button) findViewById(R.id.btnPrevHole);
        mBtnPrevHole.setOnClickListener(this);
        mBtnNextHole = (Button) findViewById(R.id.btnNextHole);
        mBtnNextHole.setOnClickListener(this);
        
        mLayoutFooterButtons = (LinearLayout) findViewById(R.id.layoutFooterButtons);
        mBtnInputScore = (Button) findViewById(R.id.btnInputScore);
        
        Button btnLeaderboard = (Button) findViewById(R.id.btnLeaderboard);
        btnLeaderboard.setOnClickListener(this);
        
        Button btnHoleByHole = (Button) findViewById(R.id.btnHoleByHole);
        btnHoleByHole.setOnClickListener(this);
        
        mScoreHelpLayout1 = (LinearLayout) findViewById(R.id.scoreHelpLayout1);
        mScoreHelpLayout1.setOnClickListener(this);
        mScoreHelpLayout2 = (LinearLayout) findViewById(R.id.scoreHelpLayout2);
        mScoreHelpLayout2.setOnClickListener(this);
        findViewById(R.id.btnCloseHelp).setOnClickListener(this);
        
        // The adapter shows this same list, so updateMember refills it in place and
        // notifyDataSetChanged is enough to redraw.
        mItems = new ArrayList<EntryScoreInfoBean>();
        mAdapter = new EntryScoreAdapter(this, R.layout.row_entry_score_list, mItems);
        mAdapter.setCommentButtonClickListener(new EntryScoreAdapter.OnCommentButtonClickListener() {
            public void onClick(View v, MemberScoreBean score, EntryScoreInfoBean bean) {
                Intent intent = new Intent(EntryScoreActivity.this, EntryCommentActivity.class);
                intent.putExtra("MemberScoreBean", score);
                intent.putExtra("EntryScoreInfoBean", bean);
                // Request code 160 is the one onActivityResult checks to take back the edited
                // comment.
                startActivityForResult(intent, 160);
            }
        });
        setListAdapter(mAdapter);
        
        // 初期組を求める
        int groupCode;
        int groupNo;
        // With status 2 the group comes from OnesGroupCode and OnesGroupNumber; otherwise it is
        // the group of the first member in the list.
        if (mGolconBean.entCompeInfoBean.CompeStatus == 2) {
            groupCode = mGolconBean.entCompeInfoBean.OnesGroupCode;
            groupNo = mGolconBean.entCompeInfoBean.OnesGroupNumber;
        } else {
            // get(0) requires at least one member in the list.
            MemberInfoBean member = mGolconBean.MemberInfoList().get(0);
            groupCode = member.GroupCode;
            groupNo = member.GroupNumber;
        }
        List<GroupInfoBean> groups = mGolconBean.GroupInfoList();
        // A group must match on both code and number; if none matches, mGroup stays null.
        for (GroupInfoBean group : groups) {
            if (group.code == groupCode && group.no == groupNo) {
                mGroup = group;
                break;
            }
        }
        
        // Cleared here so the first onResume starts the load.
        mScoreLoaded = false;
    }
    
    /**
     * Sets the title and the status-dependent layout on every resume, and starts the score load
     * only while no load has completed. Exceptions are only logged.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        try {
            mLblTitle.setText(R.string.g150_title);
            
            setInitializeView();
            
            if (!mScoreLoaded) {
                mLoadingAsyncTask = new LoadingAsyncTask();
                // The load runs in the background; postExecute then calls changeGroup to build the
                // rows and choose the hole.
                mLoadingAsyncTask.execute(TASK_ID_LOAD_SCORE);
            }
            
        } catch (Exception e) {
            Log.e("onResume", e.getMessage());
        }
    }
    
    /**
     * Handles every click registered in onCreate. The id is tested in separate if chains, but each
     * id matches only one test, so one branch runs per click. Every move away from the current
     * hole or group goes through confirmSave so pending input can be saved first.
     */
    @Override
    public void onClick(View v) {
        
        int id = v.getId();
        
        // Moving between holes wraps around the course. Edit mode is then switched on only when no
        // member of the group has a score on the new hole (hasAllScore returns 0).
        if (R.id.btnPrevHole == id) {
            try {
                confirmSave(new DialogResultAction() {
                    public void onClick() {
                        try {
                            changeHole(-1);
                            updateEditButton(hasAllScore(mHole) == 0);
                            updateHole();
                        } catch (Exception e) {
                            Log.e("onClick", e.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("onClick", e.getMessage());
            }
            
        } else if (R.id.btnNextHole == id) {
            try {
                confirmSave(new DialogResultAction() {
                    public void onClick() {
                        try {
                            changeHole(1);
                            updateEditButton(hasAllScore(mHole) == 0);
                            updateHole();
                        } catch (Exception e) {
                            Log.e("onClick", e.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("onClick", e.getMessage());
            }
        }
        
        // The edit and save buttons share this branch. In edit mode it validates and saves the
        // current hole in the background; otherwise it only enters edit mode and redraws the rows.
        if (R.id.btnEditScore == id || R.id.btnSaveScore == id) {
          if (mEditing) {
              // ホールのスコアを保存
              if (!validate()) {
                  return;
              }
              try {
                  mLoadingAsyncTask = new LoadingAsyncTask();
                  mLoadingAsyncTask.execute(TASK_ID_SAVE_SCORE);
              } catch (Exception e) {
                  StackTraceElement[] traces = e.getStackTrace();
                  for (StackTraceElement t : traces) {
                      Log.e("onClick", t.toString());
                  }
                  showErrorDialog("システムエラーが起きました。");
              }
              
          } else {
              // ホールスコアの編集状態へ遷移
              updateEditButton(true);
              updateTable();
          }
        }
        
        if (R.id.btnLeaderboard == id) {
            confirmSave(new DialogResultAction() {
                public void onClick() {
                    // リーダーボード画面に遷移
                    Intent intent = new Intent(EntryScoreActivity.this,
                            ShowLeaderboardHostActivity.class);
                    // clearCache(false) runs before the bean is put into the intent, so the next
                    // screen receives the cleared bean; this screen then finishes.
                    mGolconBean.clearCache(false);
                    intent.putExtra("entGolconBean", mGolconBean);
                    intent.putExtra("container", getContainer());
                    startActivity(intent);
                    finish();
                }
            });
            
        } else if (R.id.btnHoleByHole == id) {
            confirmSave(new DialogResultAction() {
                public void onClick() {
                    // ホールバイホール画面に遷移
                    Intent intent = new Intent(EntryScoreActivity.this,
                            ShowHolebyholeActivity.class);
                    mGolconBean.clearCache(false);
                    intent.putExtra("entGolconBean", mGolconBean);
                    intent.putExtra("container", getContainer());
                    startActivity(intent);
                    finish();
                }
            });
        }
        
        if (R.id.btnPrevGroup == id) {
            // A group whose prev (or next) is itself has no neighbour, so the button does nothing.
            // Otherwise the group changes after the confirm step.
            if (mGroup != mGroup.prev) {
                confirmSave(new DialogResultAction() {
                    public void onClick() {
                        // 前組へ
                        mGroup = mGroup.prev;
                        changeGroup();
                    }
                });
            }
            
        } else if (R.id.btnNextGroup == id) {
            if (mGroup != mGroup.next) {
                confirmSave(new DialogResultAction() {
                    public void onClick() {
                        // 次組へ
                        mGroup = mGroup.next;
                        changeGroup();
                    }
                });
            }
        }

        if (R.id.btnHowTo == id) {
            // Fades in from transparent; fill-after keeps the overlays opaque once the animation
            // ends.
            Animation anim = new AlphaAnimation(0, 1);
            anim.setFillAfter(true);
            anim.setFillEnabled(true);
            anim.setDuration(HELP_FADE_DURATION);

            mScoreHelpLayout1.setVisibility(View.VISIBLE);
            mScoreHelpLayout1.startAnimation(anim);

            mScoreHelpLayout2.setVisibility(View.VISIBLE);
            mScoreHelpLayout2.startAnimation(anim);

        } else if (R.id.scoreHelpLayout1 == id || R.id.scoreHelpLayout2 == id || R.id.btnCloseHelp == id) {
            // Fades out, then sets both overlays to GONE in onAnimationEnd, so they stop taking
            // clicks only after they have faded.
            Animation anim = new AlphaAnimation(1, 0);
            anim.setDuration(HELP_FADE_DURATION);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mScoreHelpLayout1.setVisibility(View.GONE);
                    mScoreHelpLayout2.setVisibility(View.GONE);
                }

            });
            mScoreHelpLayout1.startAnimation(anim);
            mScoreHelpLayout2.startAnimation(anim);
        }
    }
    
    /**
     * Takes over the back key: the press is swallowed, and on release confirmSave runs before
     * leaving for the previous screen. Other keys go to the default handling, as does a back event
     * that throws before done is set.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean done = false;
        try {
            int keycode = event.getKeyCode();
            
            if (keycode == KeyEvent.KEYCODE_BACK) {
                // Returning false here without calling super keeps the default back handling from
                // finishing the activity while the confirm dialog may be showing.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    confirmSave(new DialogResultAction() {
                        public void onClick() {
                            // 前画面に遷移
                            Intent intent;
                            // Status 2 returns to the leaderboard or hole-by-hole screen, with the
                            // current group in the container extra. Any other status returns to
                            // the competition confirmation screen without a container.
                            if (mGolconBean.entCompeInfoBean.CompeStatus == 2) {
                                if ("G130".equals(mParent)) {
                                    // リーダーボード画面に遷移
                                    intent = new Intent(EntryScoreActivity.this,
                                            ShowLeaderboardHostActivity.class);
                                } else {
                                    // ホールバイホール画面に遷移
                                    intent = new Intent(EntryScoreActivity.this,
                                            ShowHolebyholeActivity.class);
                                }
                                intent.putExtra("container", getContainer());
                            } else {
                                // コンペ確認画面に遷移
                                intent = new Intent(EntryScoreActivity.this, ShowConfirmCompeInfoActivity.class);
                            }
                            mGolconBean.clearCache(false);
                            intent.putExtra("entGolconBean", mGolconBean);
                            startActivity(intent);
                            finish();
                        }
                    });
                    return false;
                }
                // Back key press: marked done so the default handling does not run on the way
                // down.
                done = true;
            }
        } catch (Exception e) {
            StackTraceElement[] traces = e.getStackTrace();
            for (StackTraceElement t : traces) {
                Log.e("dispatchKeyEvent", t.toString());
            }
            showErrorDialog("システムエラーが起きました。");
        }
        if (!done) {
            done = super.dispatchKeyEvent(event);
        }
        return done;
    }
    
    /**
     * With status 2 the group selector is hidden and the footer navigation and input button are
     * shown. Any other status shows the group selector and hides the footer.
     */
    private void setInitializeView() {
        switch (mGolconBean.entCompeInfoBean.CompeStatus) {
        case 2:
            mLayoutGroup.setVisibility(View.GONE);
            mLayoutFooterButtons.setVisibility(View.VISIBLE);
            mBtnInputScore.setVisibility(View.VISIBLE);
            break;
        default:
            mLayoutGroup.setVisibility(View.VISIBLE);
            mLayoutFooterButtons.setVisibility(View.GONE);
            mBtnInputScore.setVisibility(View.GONE);
            break;
        }
    }
    
    /**
     * Order matters here. updateMember sets the member index range and rows that hasAllScore
     * reads, getInitHole then picks the first incomplete hole, and edit mode starts only on a hole
     * with no scores at all.
     */
    private void changeGroup() {
        try {
            updateMember();
            mHole = getInitHole();
            updateEditButton(hasAllScore(mHole) == 0);
            updateHole();
        } catch (Exception e) {
            Log.e("onClick", e.getMessage());
        }
    }
    
    /**
     * Builds the rows for mGroup from the first contiguous run of members in MemberInfoList with
     * the same group code and number. The scan stops at the first non-matching member after the
     * run starts.
     */
    private void updateMember() throws Exception {
        // 現在組ラベル更新
        String label = (mGroup.code == GroupInfoBean.GROUP_CODE_IN ? "IN" : "OUT") + " " + mGroup.no + "組";
        mLblGroup.setText(label);
        
        List<MemberInfoBean> members = mGolconBean.MemberInfoList();
        mMemberIndexStart = -1;
        mMemberIndexEnd = -1;
        
        if (members != null) {
            int index = 0;
            for (MemberInfoBean bean : members) {
                if (bean.GroupCode == mGroup.code
                        && bean.GroupNumber == mGroup.no) {
                    if (mMemberIndexStart < 0) {
                        mMemberIndexStart = index;
                    }
                    mMemberIndexEnd = index;
                } else {
                    if (-1 < mMemberIndexStart) {
                        break;
                    }
                }
                index++;
            }
            
            mItems.clear();
            // Each row records its position in mItems, which onActivityResult and
            // updateCommentButton use to find it again.
            for (int i = mMemberIndexStart; i <= mMemberIndexEnd; i++) {
                EntryScoreInfoBean newBean = new EntryScoreInfoBean();
                newBean.member = members.get(i);
                newBean.position = mItems.size();
                // A member counts as retired when any stored hole has a gross score below 1, which
                // matches the 0 and 0 that save records for a retired member.
                for (MemberScoreBean score : newBean.member.scores) {
                    if (score.isSet && score.grossScore < 1) {
                        newBean.isRetire = true;
                        break;
                    }
                }
                mItems.add(newBean);
            }
        }
    }
    
    /**
     * With status 2 only the current group is fetched; otherwise each group is fetched in turn,
     * one request per group.
     */
    private void loadScores() throws JSONException, Exception {
        if (mGolconBean.entCompeInfoBean.CompeStatus == 2) {
            loadScores(mGroup);
        } else {
            List<GroupInfoBean> groups = mGolconBean.GroupInfoList();
            for (GroupInfoBean group : groups) {
                loadScores(group);
            }
        }
    }
    
    /**
     * Resets the score list of every member of the group to one unset MemberScoreBean per course
     * hole, then fills the holes present in the response. Holes missing from the response stay
     * unset, which hasAllScore reads as no score.
     */
    private void loadScores(GroupInfoBean group) throws JSONException, Exception {
        // スコアロード
        JSONObject resp = Api.getScoreByHole(mGolconBean.entCompeInfoBean.CompeId,
                group.code, group.no);
        JSONArray slst = resp.getJSONArray("slst");
        int holes = mGolconBean.getHoles().size();
        
        for (MemberInfoBean member : group.members) {
            if (member.scores == null) {
                member.scores = new ArrayList<MemberScoreBean>();
            } else {
                member.scores.clear();
            }
            for (int j = 0; j < holes; j++) {
                member.scores.add(new MemberScoreBean());
            }
        }
        
        for (int i = 0; i < slst.length(); i++) {
            JSONObject obj = slst.getJSONObject(i);
            long mid = obj.getLong("mid");
            // Entries are matched by member id through lhmMemberInfoBean; an id not in that map is
            // skipped.
            MemberInfoBean member = mGolconBean.lhmMemberInfoBean.get(mid);
            if (member != null) {
                int no = obj.getInt("no");
                // The hole number "no" is 1-based, so hole 1 goes to index 0.
                MemberScoreBean score = member.scores.get(no - 1);
                score.grossScore = obj.getInt("gsc");
                score.netScore = obj.getInt("nsc");
                score.hasComment = obj.getInt("cflg") == 1;
                score.comment = obj.getString("cmt");
                score.isSet = true;
            }
        }
    }
    
    /**
     * Starting from getStartHole, skips forward over holes where every member has a score,
     * wrapping from the last hole to 1, and stops at the first incomplete hole. For example, an
     * OUT group with holes 1 to 3 complete gets 4. The loop runs at most once per hole, so on a
     * fully scored 18-hole course it ends back on the start hole.
     */
    private int getInitHole() throws Exception {
        ArrayList<CourseHoleBean> holes = mGolconBean.getHoles();
        int maxHole = holes.size();
        int hole = getStartHole();
        
        for (int i = 0; i < maxHole; i++) {
            int status = hasAllScore(hole);
            
            if (status == 2) {
                hole++;
                if (maxHole < hole) {
                    hole = 1;
                }
            } else {
                break;
            }
        }
        
        return hole;
    }
    
    /**
     * OUT groups start on hole 1; every other group code starts on hole 10.
     */
    private int getStartHole() {
        return mGroup.code == GroupInfoBean.GROUP_CODE_OUT ? 1 : 10;
    }
    
    /**
     * Returns 2 when every member of the current group has a stored score for the 1-based hole, 0
     * when none has, and 1 otherwise; for example, 2 of 4 members set gives 1. It reads
     * mMemberIndexStart..mMemberIndexEnd, so updateMember must have run for the current group.
     */
    private int hasAllScore(int hole) {
        List<MemberInfoBean> members = mGolconBean.MemberInfoList();
        int count = 0;
        int total = 0;
        for (int i = mMemberIndexStart; i <= mMemberIndexEnd; i++) {
            MemberInfoBean member = members.get(i);
            MemberScoreBean score = member.scores.get(hole - 1);
            if (score.isSet) {
                count++;
            }
            total++;
        }
        
        return count == total ? 2 : (count == 0 ? 0 : 1);
    }
    
    /**
     * Records edit mode, shows either the edit or the save button but not both, and passes the
     * mode to the adapter for the rows.
     */
    private void updateEditButton(boolean editing) {
        mEditing = editing;
        
        if (mEditing) {
            mBtnEditScore.setVisibility(View.GONE);
            mBtnSaveScore.setVisibility(View.VISIBLE);
        } else {
            mBtnEditScore.setVisibility(View.VISIBLE);
            mBtnSaveScore.setVisibility(View.GONE);
        }
        mAdapter.setEditing(mEditing);
    }
    
    /**
     * Moves mHole by amount and wraps at both ends: hole 1 with -1 goes to the last hole, and the
     * last hole with +1 goes to hole 1. The callers pass only -1 or 1, so a single wrap check
     * suffices.
     */
    private void changeHole(int amount) throws Exception {
        mHole += amount;
        
        ArrayList<CourseHoleBean> holes = mGolconBean.getHoles();
        int maxHole = holes.size();
        
        if (mHole < 1) {
            mHole = maxHole;
        } else if (maxHole < mHole) {
            mHole = 1;
        }
    }
    
    /**
     * Redraws the header and rows for mHole and sets the hole buttons so play moves forward only
     * past a complete hole.
     */
    private void updateHole() throws Exception {
        ArrayList<CourseHoleBean> holes = mGolconBean.getHoles();
        int maxHole = holes.size();
        
        CourseHoleBean holeBean = holes.get(mHole - 1);
        
        int startHole = getStartHole();
        // Going back from the start hole wraps to the hole before it: the last hole for a group
        // starting on 1, hole 9 for one starting on 10. It is allowed only when that hole is
        // complete; going back from any other hole is always allowed.
        if (mHole == startHole) {
            int prevHole;
            if (startHole == 1) {
                prevHole = maxHole;
            } else {
                prevHole = startHole - 1;
            }
            int stat = hasAllScore(prevHole);
            mBtnPrevHole.setEnabled(stat == 2);
        } else {
            mBtnPrevHole.setEnabled(true);
        }
        
        int st = hasAllScore(mHole);
        // Next is enabled only when every member has a score on this hole.
        mBtnNextHole.setEnabled(st == 2);
        
        // Holes 1 to 18 each have their own image; any other number keeps the image already shown.
        switch (mHole) {
        case 1:
            mImgHole.setImageResource(R.drawable.hole1);
            break;
        case 2:
            mImgHole.setImageResource(R.drawable.hole2);
            break;
        case 3:
            mImgHole.setImageResource(R.drawable.hole3);
            break;
        case 4:
            mImgHole.setImageResource(R.drawable.hole4);
            break;
        case 5:
            mImgHole.setImageResource(R.drawable.hole5);
            break;
        case 6:
            mImgHole.setImageResource(R.drawable.hole6);
            break;
        case 7:
            mImgHole.setImageResource(R.drawable.hole7);
            break;
        case 8:
            mImgHole.setImageResource(R.drawable.hole8);
            break;
        case 9:
            mImgHole.setImageResource(R.drawable.hole9);
            break;
        case 10:
            mImgHole.setImageResource(R.drawable.hole10);
            break;
        case 11:
            mImgHole.setImageResource(R.drawable.hole11);
            break;
        case 12:
            mImgHole.setImageResource(R.drawable.hole12);
            break;
        case 13:
            mImgHole.setImageResource(R.drawable.hole13);
            break;
        case 14:
            mImgHole.setImageResource(R.drawable.hole14);
            break;
        case 15:
            mImgHole.setImageResource(R.drawable.hole15);
            break;
        case 16:
            mImgHole.setImageResource(R.drawable.hole16);
            break;
        case 17:
            mImgHole.setImageResource(R.drawable.hole17);
            break;
        case 18:
            mImgHole.setImageResource(R.drawable.hole18);
            break;
        }
        mImgHole.setVisibility(View.VISIBLE);
        
        mLblPar.setText("PAR "+holeBean.Par);
        mLblHandi.setText("HDCP "+holeBean.Hdcp);
        // The adapter receives this hole's CourseHoleBean, then the rows are redrawn.
        mAdapter.setHole(holeBean);
        updateTable();
        
        // Pending input is cleared whenever a hole is shown, so nothing typed on one hole carries
        // to the next, and confirmSave sees no change until the user edits again.
        for (EntryScoreInfoBean bean : mItems) {
            bean.score = null;
            bean.comment = null;
        }
    }
    
    private void updateTable() {
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Takes the result of the comment screen started with request code 160. Only the returned
     * row's comment is copied onto the row at the same position, and that row's comment button is
     * refreshed; a null intent changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == 160 && data != null) {
            EntryScoreInfoBean bean = (EntryScoreInfoBean) data.getExtras()
                    .getSerializable("EntryScoreInfoBean");
            EntryScoreInfoBean target = mItems.get(bean.position);
            target.comment = bean.comment;
            updateCommentButton(target.position);
        }
    }
    
    /**
     * A pending comment decides visibility when present, and an empty one hides the button;
     * without one, the stored hasComment flag for mHole is used. For example, a stored comment
     * with pending "" gives a hidden button.
     */
    private void updateCommentButton(int position) {
        List<MemberInfoBean> members = mGolconBean.MemberInfoList();
        MemberInfoBean member = members.get(mMemberIndexStart + position);
        MemberScoreBean score = member.scores.get(mHole - 1);
        EntryScoreInfoBean bean = mItems.get(position);
        boolean hasComment = bean.comment == null ? score.hasComment : bean.comment.length() > 0;
        mAdapter.setCommentButtonVisibility(position, hasComment);
    }
    
    /**
     * Runs action at once unless the current hole is in edit mode with pending changes; in that
     * case it first asks whether to save them.
     */
    private void confirmSave(DialogResultAction action) {
        if (mEditing) {
            // ホールスコアの入力中ならスコア・コメントの変更有無を確認する
            // 変更がなければそのままアクションを実行
            boolean hasChange = false;
            
            List<MemberInfoBean> members = mGolconBean.MemberInfoList();
            int position = 0;
            // A pending comment always counts as a change. A pending score counts when the stored
            // score is unset or its gross value differs; rows with neither pending value are
            // unchanged.
            for (int i = mMemberIndexStart; i <= mMemberIndexEnd; i++) {
                MemberInfoBean member = members.get(i);
                MemberScoreBean score = member.scores.get(mHole - 1);
                
                EntryScoreInfoBean bean = mItems.get(position);
                if (bean.comment != null) {
                    hasChange = true;
                    break;
                } else {
                    if (bean.score != null) {
                        if (score.isSet) {
                            if (bean.score != score.grossScore) {
                                hasChange = true;
                                break;
                            }
                        } else {
                            hasChange = true;
                            break;
                        }
                    }
                }
                position++;
            }
            
            if (!hasChange) {
                action.onClick();
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle("スコアの確定");
                dialog.setMessage("変更したスコアを確定しますか？");
                dialog.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 入力チェック後にスコアを保存し、保存後にアクションを実行する
                        if (validate()) {
                            // The action is kept in mAction and run by postExecute only after the
                            // save succeeds. If validation fails or the server rejects the save,
                            // it does not run.
                            mAction = action;
                            try {
                                mLoadingAsyncTask = new LoadingAsyncTask();
                                mLoadingAsyncTask.execute(TASK_ID_SAVE_SCORE_WITH_ACTION);
                            } catch (Exception e) {
                                StackTraceElement[] traces = e.getStackTrace();
                                for (StackTraceElement t : traces) {
                                    Log.e("DialogInterface.OnClickListener.onClick", t.toString());
                                }
                                showErrorDialog("システムエラーが起きました。");
                            }
                        }
                    }
                });
                dialog.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Answering no runs the action without saving. The pending input stays on
                        // the rows until the next updateHole or updateMember replaces it.
                        action.onClick();
                        action.onNegativeClick();
                    }
                });
                dialog.create().show();
            }
        } else {
            action.onClick();
        }
    }
    
    /**
     * 入力されたスコアをチェックする.
     */
    private boolean validate() {
        for (EntryScoreInfoBean bean : mItems) {
            if (bean.comment != null) {
                if (bean.score == null) {
                    MemberScoreBean score = bean.member.scores.get(mHole - 1);
                    if (!score.isSet) {
                        mErrorMessage = getResources().getString(R.string.g160_save_error);
                        showDialog(18);
                        return false;
                    }
                }
            }
        }
        
        return true;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == 18) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle("エラー");
            dlg.setMessage(mErrorMessage);
            dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removeDialog(18);
                }
            });
            dialog = dlg.create();
        } else {
            dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }
    
    @Override
    protected Integer inBackground(int procId) throws Exception {
        switch (procId) {
            case TASK_ID_LOAD_SCORE:
                try {
                    loadScores();
                    mScoreLoaded = true;
                } catch (Exception e) {
                    throw e;
                }
                break;
            case TASK_ID_SAVE_SCORE:
            case TASK_ID_SAVE_SCORE_WITH_ACTION:
                try {
                    mSaveResult = save();
                } catch (Exception e) {
                    throw e;
                }
                break;
        }
        return procId;
    }
    
    /**
     * Outcome of the last save: written in inBackground, read in postExecute.
     */
    private boolean mSaveResult;
    /**
     * Action waiting on a save started from confirmSave; postExecute runs it when that save
     * succeeds.
     */
    private DialogResultAction mAction;
    
    @Override
    protected void postExecute(int procId) {
        switch (procId) {
            case TASK_ID_LOAD_SCORE:
                try {
                    changeGroup();
                } catch (Exception e) {
                    StackTraceElement[] traces = e.getStackTrace();
                    for (StackTraceElement t : traces) {
                        Log.e("onCreate", t.toString());
                    }
                    showErrorDialog("システムエラーが起きました。");
                }
                break;
            // After a plain save the rows are rebuilt from the saved scores, so a member retired by
            // this save stays retired on later holes, and the hole leaves edit mode and is redrawn,
            // which also clears the pending input.
            case TASK_ID_SAVE_SCORE:
                try {
                    // When the server reports failure, the screen stays in edit mode with the
                    // pending input kept, so the user can save again.
                    if (mSaveResult) {
                        updateEditButton(false);
                        try {
                            updateMember();
                            updateHole();
                        } catch (Exception e) {
                            StackTraceElement[] traces = e.getStackTrace();
                            for (StackTraceElement t : traces) {
                                Log.e("postExecute", t.toString());
                            }
                            showErrorDialog("システムエラーが起きました。");
                        }
                    }
                } catch (Exception e) {
                    StackTraceElement[] traces = e.getStackTrace();
                    for (StackTraceElement t : traces) {
                        Log.e("onCreate", t.toString());
                    }
                    showErrorDialog("システムエラーが起きました。");
                }
                break;
            case TASK_ID_SAVE_SCORE_WITH_ACTION:
                try {
                    // Rows are rebuilt before the action runs, so it works on the saved scores; a
                    // hole change, for instance, then runs updateHole on fresh rows and sets edit
                    // mode itself.
                    if (mSaveResult) {
                        updateMember();
                        mAction.onClick();
                        mAction.onPositiveClick();
                    }
                } catch (Exception e) {
                    StackTraceElement[] traces = e.getStackTrace();
                    for (StackTraceElement t : traces) {
                        Log.e("onCreate", t.toString());
                    }
                    showErrorDialog("システムエラーが起きました。");
                }
                break;
        }
    }
    
    /**
     * Sends the current hole's pending scores and comments in one Api.setScore call, then brings
     * the local data up to date. Returns false only when the server answers with a non-zero "ret".
     */
    private boolean save() throws Exception {
        ArrayList<CourseHoleBean> holes = mGolconBean.getHoles();
        CourseHoleBean holeBean = holes.get(mHole - 1);
        int maxHole = holes.size();

        List<Map<String, Object>> slst = new ArrayList<Map<String, Object>>();
        for (EntryScoreInfoBean bean : mItems) {
            // Only rows with a pending score, a pending comment or a retired member are sent; an
            // untouched hole builds an empty list and skips the request.
            if (bean.score != null || bean.comment != null || bean.isRetire) {
                int grossScore;
                int netScore;
                
                // Without a pending score, the stored gross and net are sent again, so a
                // comment-only change keeps the existing score.
                if (bean.score == null) {
                    MemberScoreBean score = bean.member.scores.get(mHole - 1);
                    
                    if (bean.isRetire && !score.isSet) {
                        grossScore = 0;
                        netScore = 0;
                    } else {
                        grossScore = score.grossScore;
                        netScore = score.netScore;
                    }
                } else {
                    // A pending score is sent with a net score from getNetScore, using the hole's
                    // handicap, the hole count and the member's handicap.
                    grossScore = bean.score.intValue();
                    netScore = getNetScore(maxHole, holeBean.Par, holeBean.Hdcp, 
                            bean.member.HandiCap, grossScore);
                }
                
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("mid", bean.member.MemberId);
                map.put("no", mHole);
                map.put("gsc", grossScore);
                map.put("nsc", netScore);
                // The cmt key is present only when a comment was entered in this session.
                if (bean.comment != null) {
                    map.put("cmt", bean.comment);
                }
                slst.add(map);
            }
        }
        
        if (!slst.isEmpty()) {
            JSONObject resp = Api.setScore(mGolconBean.entCompeInfoBean.CompeId, slst);
            int ret = resp.getInt("ret");
            if (ret != 0) {
                return false;
            }
        }
        
        // With status 2, the scores are reloaded from the server. Otherwise the sent values are
        // written into the local MemberScoreBean for this hole, with net computed the same way as
        // above.
        if (mGolconBean.entCompeInfoBean.CompeStatus == 2) {
            loadScores();
        } else {
            for (EntryScoreInfoBean bean : mItems) {
                if (bean.score != null || bean.comment != null || bean.isRetire) {
                    MemberScoreBean score = bean.member.scores.get(mHole - 1);
                    if (bean.score != null) {
                        score.grossScore = bean.score.intValue();
                        score.netScore = getNetScore(maxHole, holeBean.Par, holeBean.Hdcp, 
                                bean.member.HandiCap, score.grossScore);
                        score.isSet = true;
                    } else if (bean.isRetire && !score.isSet) {
                        // A retired member with nothing stored was sent as 0 and 0.
                        score.grossScore = 0;
                        score.netScore = 0;
                        score.isSet = true;
                    }
                    if (bean.comment != null) {
                        score.comment = bean.comment;
                        // hasComment follows the new text, so saving an empty comment clears the
                        // flag.
                        score.hasComment = !StringUtil.isEmpty(score.comment);
                    }
                }
            }
        }
        
        return true;
    }
    
    /**
     * Moves the net score by one stroke for each full pass of the course's handicap order. The
     * loop runs while the hole handicap is not above the remaining handicap, subtracting the hole
     * count each time; positive handicaps subtract strokes and negative ones add them. Example: 18
     * holes, hole handicap 5, handicap 24 gives 6, then -12 left, so net is gross minus 2.
     * Handicap -3 on hole handicap 2 gives gross plus 1.
     */
    private int getNetScore(int maxHole, int holePar, int holeHandicap,
            int memberHandicap, int grossScore) {
        int netScore = grossScore;
        int netAdd = -1;
        int handi = memberHandicap;
        if (handi < 0) {
            netAdd = 1;
            handi *= -1;
        }
        while (holeHandicap <= handi) {
            netScore += netAdd;
            handi -= maxHole;
        }
        return netScore;
    }
    
    /**
     * Callback for confirmSave: onClick does the move, followed by onPositiveClick after a
     * confirmed save or onNegativeClick after declining. All three are empty by default, and the
     * callers here override only onClick.
     */
    private class DialogResultAction {
        public void onClick() {
        }
        
        public void onPositiveClick() {
        }
        
        public void onNegativeClick() {
        }
    }
    
    /**
     * Packs the current group code and number and an "outin" value into a string map for the
     * leaderboard and hole-by-hole screens. outin is "2" while mHole is below 10 and "1" from hole
     * 10; for example, hole 12 gives "1".
     */
    private Serializable getContainer() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("code", String.valueOf(mGroup.code));
        map.put("no", String.valueOf(mGroup.no));
        map.put("outin", String.valueOf(mHole < 10 ? 2 : 1));
        return (Serializable) map;
    }
    
}
