/*
 * Shows a competition's scores for one group, hole by hole, nine holes at a time (OUT or IN), and
 * lets the user page between groups. onCreate reads the shared GolconBean and the navigation flags
 * from the intent. It also builds the fixed header arrays and four reusable member rows once.
 * onResume then either starts a background load of all scores or redraws from what is already in
 * memory. After a load, inBackground fills each member's per-hole score list from the API, and
 * postExecute picks the group and half before updateScore_ paints the table. Tapping a hole cell
 * opens the score detail for that member and hole, while the leaderboard, score entry and back key
 * pass the GolconBean on and finish this screen.
 */
package jp.co.taltevan.golco18.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.taltevan.golco18.R;
import jp.co.taltevan.golco18.bean.CompeInfoBean;
import jp.co.taltevan.golco18.bean.CourseHoleBean;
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
 * ホールバイホールのActivity.
 * 
 */
public class ShowHolebyholeActivity extends AbstractActivity implements OnClickListener {

    /** ロードのタスクID */
    private final int TASK_ID_LOAD_SCORE = 1;

    /**
     * A new instance is created for every load, both from onResume and from the header reload
     * button.
     */
    protected LoadingAsyncTask mLoadingAsyncTask;

    /** ゴルコンBean */
    private GolconBean mGolconBean;

    /** 表示対象組 */
    private GroupInfoBean mGroup;

    /**
     * Shows the current group as "OUT " or "IN " plus its number and 組, and is cleared when no
     * group is selected.
     */
    private TextView mLblGroup;;

    /**
     * True when the previous_activity extra is "G130". With no saved container, setInitGroup then
     * opens the group of entMemberInfoBean instead of the competition's own group.
     */
    private boolean mPreviousIsLeaderBoard;

    /**
     * Starts true and is cleared only after a background load succeeds, so onResume keeps loading
     * from the API until one load has completed. The doLoadScore extra can turn it off from the
     * start.
     */
    private boolean mDoLoad;

    /**
     * Four rows are inflated once in loadTableView and reused for every group; rows past the
     * group's member count are hidden.
     */
    private ScoreRow[] mScoreRows;

    /**
     * Eleven header cells: indexes 0 to 8 are the nine shown holes, 9 is the half subtotal and 10
     * is the 18-hole total, which is visible only for IN. mLblPars and mLblHandis use the same
     * layout.
     */
    private TextView[] mLblHoles;

    private TextView[] mLblPars;

    private TextView[] mLblHandis;

    /**
     * Same view as mLblHoles[9], since both are looked up by lblHoleSubTotal; its caption switches
     * between the OUT and IN subtotal strings.
     */
    private TextView mLblHoleSubTotal;

    /**
     * Gets no click listener; only its background is changed, in setInitializeView, when the score
     * entry button is hidden.
     */
    private Button mBtnHoleByHole;

    private Button mBtnIn;

    private Button mBtnInputScore;

    private Button mBtnLeaderboard;

    private Button mBtnOut;

    /**
     * Scrolled back to the left edge when the user switches halves.
     */
    private HorizontalScrollView mSvScore;

    /**
     * 2 shows the front nine (OUT, holes 1 to 9), and any other value is treated as IN (holes 10
     * to 18). It is set by setInitGroup and the OUT/IN buttons, and read by onScoreClick to turn a
     * column into a hole number.
     */
    private int mOutIn;

    /**
     * Map of strings with the keys code, no and outin, as built by getContainer; when present it
     * decides both the group and the half in setInitGroup.
     */
    private Serializable mContainer;

    /**
     * View references for one member's table row; member is set on each redraw, so a tapped cell
     * can tell whose score it shows.
     */
    private class ScoreRow {

        public MemberInfoBean member;

        /**
         * Eleven cells in the same column order as mLblHoles; only the first nine respond to taps.
         */
        public TextView[] grosses;

        public TextView[] nets;

        public TextView name;

        public View row;

        public LinearLayout totalLayout;
    };

    /**
     * Tag stored on each gross and net cell, holding the column index 0 to 10 and the owning row;
     * onScoreClick reads it back.
     */
    private class ScoreCell {

        public int column;

        public ScoreRow row;
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_holebyhole);

        // 前画面から情報取得
        Bundle bundle = getIntent().getExtras();
        // Load by default; a bundle without doLoadScore keeps this value.
        mDoLoad = true;
        // Without extras an empty GolconBean with a CompeInfoBean is used, so setInitializeView
        // can still read entCompeInfoBean.CompeStatus.
        if (null == bundle) {
            mGolconBean = new GolconBean();
            mGolconBean.entCompeInfoBean = new CompeInfoBean();
        } else {
            mGolconBean = (GolconBean) bundle.getSerializable("entGolconBean");
            if (bundle.containsKey("doLoadScore")) {
                mDoLoad = bundle.getBoolean("doLoadScore");
            }
            // Comparing against the constant also yields false when previous_activity is absent.
            mPreviousIsLeaderBoard = "G130".equals(bundle
                    .getString("previous_activity"));
            mContainer = bundle.getSerializable("container");
        }

        Button btnReload = (Button) findViewById(R.id.btnHeader);
        btnReload.setBackgroundResource(R.drawable.btn_update);
        btnReload.setOnClickListener(this);

        this.mLblGroup = (TextView) findViewById(R.id.lblGroup);

        Button btnNextGroup = (Button) findViewById(R.id.btnNextGroup);
        btnNextGroup.setOnClickListener(this);

        Button btnPrevGroup = (Button) findViewById(R.id.btnPrevGroup);
        btnPrevGroup.setOnClickListener(this);

        mSvScore = (HorizontalScrollView) findViewById(R.id.svScore);

        TextView[] holeRow = {
                (TextView) findViewById(R.id.lblHole1), (TextView) findViewById(R.id.lblHole2),
                (TextView) findViewById(R.id.lblHole3), (TextView) findViewById(R.id.lblHole4),
                (TextView) findViewById(R.id.lblHole5), (TextView) findViewById(R.id.lblHole6),
                (TextView) findViewById(R.id.lblHole7), (TextView) findViewById(R.id.lblHole8),
                (TextView) findViewById(R.id.lblHole9), (TextView) findViewById(R.id.lblHoleSubTotal),
                (TextView) findViewById(R.id.lblHoleTotal)
        };
        mLblHoles = holeRow;

        TextView[] parRow = {
                (TextView) findViewById(R.id.lblPar1), (TextView) findViewById(R.id.lblPar2),
                (TextView) findViewById(R.id.lblPar3), (TextView) findViewById(R.id.lblPar4),
                (TextView) findViewById(R.id.lblPar5), (TextView) findViewById(R.id.lblPar6),
                (TextView) findViewById(R.id.lblPar7), (TextView) findViewById(R.id.lblPar8),
                (TextView) findViewById(R.id.lblPar9), (TextView) findViewById(R.id.lblParSubTotal),
                (TextView) findViewById(R.id.lblParTotal)
        };
        mLblPars = parRow;

        TextView[] handiRow = {
                (TextView) findViewById(R.id.lblHandi1), (TextView) findViewById(R.id.lblHandi2),
                (TextView) findViewById(R.id.lblHandi3), (TextView) findViewById(R.id.lblHandi4),
                (TextView) findViewById(R.id.lblHandi5), (TextView) findViewById(R.id.lblHandi6),
                (TextView) findViewById(R.id.lblHandi7), (TextView) findViewById(R.id.lblHandi8),
                (TextView) findViewById(R.id.lblHandi9), (TextView) findViewById(R.id.lblHandiSubTotal),
                (TextView) findViewById(R.id.lblHandiTotal)
        };
        mLblHandis = handiRow;

        this.mBtnOut = (Button) findViewById(R.id.btnOut);
        this.mBtnOut.setOnClickListener(this);

        this.mBtnIn = (Button) findViewById(R.id.btnIn);
        this.mBtnIn.setOnClickListener(this);

        this.mBtnLeaderboard = (Button) findViewById(R.id.btnLeaderboard);
        mBtnLeaderboard.setOnClickListener(this);

        this.mBtnInputScore = (Button) findViewById(R.id.btnInputScore);
        mBtnInputScore.setOnClickListener(this);

        this.mBtnHoleByHole = (Button) findViewById(R.id.btnHoleByHole);

        // Builds the member rows once; this must run before onResume, whose redraw writes into
        // mScoreRows.
        loadTableView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // タイトル設定
            TextView lblTitle = (TextView) findViewById(R.id.lblTitle);
            lblTitle.setText(R.string.g140_title);

            // Runs on every resume, because the competition status decides whether score entry is
            // offered.
            setInitializeView();

            // On the load path the group is chosen and drawn later, in postExecute, not here.
            if (mDoLoad) {
                mLoadingAsyncTask = new LoadingAsyncTask();
                mLoadingAsyncTask.execute(TASK_ID_LOAD_SCORE);
            } else {
                // When loading is skipped, the screen is redrawn from scores already held in
                // memory, for example when returning from the score detail screen. A caller that
                // passed doLoadScore false has no group chosen yet.
                if (mGroup == null) {
                    setInitGroup();
                }
                this.updateScore(false);
            }
        } catch (Exception e) {
            Log.e("ShowPresentRankingActivity.onResume", e.toString());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        try {
            // 更新
            if (R.id.btnHeader == id) {
                // Reload repeats the full load, and postExecute then calls setInitGroup again. The
                // view therefore returns to the starting group and half, not the one browsed to.
                mLoadingAsyncTask = new LoadingAsyncTask();
                mLoadingAsyncTask.execute(TASK_ID_LOAD_SCORE);
            }
            if (R.id.btnPrevGroup == id) {
                changeGroup(-1);
            } else if (R.id.btnNextGroup == id) {
                changeGroup(1);
            }

            // The pressed half's button is disabled so it marks the current half. The scroll is
            // reset because the columns now hold other holes.
            if (R.id.btnOut == id) {
                mBtnOut.setEnabled(false);
                mBtnIn.setEnabled(true);
                mOutIn = 2;
                updateScore(true);
            } else if (R.id.btnIn == id) {
                mBtnOut.setEnabled(true);
                mBtnIn.setEnabled(false);
                mOutIn = 1;
                updateScore(true);
            }

            // リーダーボード
            if (R.id.btnLeaderboard == id) {
                Intent intent = new Intent(this, ShowLeaderboardHostActivity.class);
                // 画面遷移
                mGolconBean.clearCache(false);
                intent.putExtra("entGolconBean", mGolconBean);
                startActivity(intent);
                finish();

            } else if (R.id.btnInputScore == id) {
                // スコア入力
                Intent intent = new Intent(this, EntryScoreActivity.class);
                intent.putExtra("parent_activity", "G140");
                mGolconBean.clearCache(false);
                intent.putExtra("entGolconBean", mGolconBean);
                // Saves the current group and half in the form setInitGroup reads from the
                // container extra. getContainer dereferences mGroup, so a group must be selected
                // at this point.
                intent.putExtra("container", getContainer());
                startActivity(intent);
                finish();
            }
        } catch (Exception e) {
            StackTraceElement[] traceArray = e.getStackTrace();
            for (StackTraceElement trace : traceArray) {
                Log.e("onClick", trace.toString());
            }
            showErrorDialog("システムエラーが起きました。");
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean isDispatched;
        try {
            // Back is consumed on key down (returns true) and acted on at key up, so the
            // navigation happens once per press.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // コンペ情報確認画面に戻る
                    Intent intent = new Intent(this, ShowConfirmCompeInfoActivity.class);
                    mGolconBean.clearCache(false);
                    intent.putExtra("entGolconBean", mGolconBean);
                    startActivity(intent);
                    finish();
                    return false;
                }
                return true;
            }
        } catch (Exception e) {
            StackTraceElement[] traceArray = e.getStackTrace();
            for (StackTraceElement trace : traceArray) {
                Log.e("dispatchKeyEvent", trace.toString());
            }
            showErrorDialog("システムエラーが起きました。");
        }
        // Keys other than back, and a back press whose handling threw, go to the default dispatch.
        isDispatched = super.dispatchKeyEvent(event);
        return isDispatched;
    }

    private void setInitializeView() {

        // 開催状態で各ボタンの表示制御をする
        switch (mGolconBean.entCompeInfoBean.CompeStatus) {
            // 　開催中
            case 2:
                // スコア入力ボタン表示
                mBtnInputScore.setVisibility(View.VISIBLE);
                break;
            // 　開催中以外
            default:
                // スコア入力ボタン非表示
                mBtnInputScore.setVisibility(View.GONE);

                // ボタンレイアウト調整
                mBtnLeaderboard.setBackgroundResource(R.drawable.btn_leaderboard_center);
                mBtnHoleByHole.setBackgroundResource(R.drawable.btn_hbh_center);
                break;
        }
    }

    private void loadTableView() {
        // A group can be drawn with at most four members, since updateScore_ indexes this array by
        // member position.
        this.mScoreRows = new ScoreRow[4];

        TableLayout tableScore = (TableLayout) findViewById(R.id.tblScore);
        // One listener is shared by every hole cell; it identifies the cell through its ScoreCell
        // tag, not its view id.
        OnClickListener l = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ShowHolebyholeActivity.this.onScoreClick((TextView) v);
            }
        };

        for (int i = 0; i < mScoreRows.length; i++) {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            // Inflated with a null parent and then added, so each row's cells must be found
            // through tblRow.findViewById.
            View tblRow = layoutInflater.inflate(R.layout.tablerow_holebyhole_list, null);
            tableScore.addView(tblRow);

            ScoreRow row = new ScoreRow();
            this.mScoreRows[i] = row;
            row.row = tblRow;
            row.name = (TextView) tblRow.findViewById(R.id.lblName);

            int j = 0;

            TextView[] grossRow = {
                    (TextView) tblRow.findViewById(R.id.lblGross1),
                    (TextView) tblRow.findViewById(R.id.lblGross2),
                    (TextView) tblRow.findViewById(R.id.lblGross3),
                    (TextView) tblRow.findViewById(R.id.lblGross4),
                    (TextView) tblRow.findViewById(R.id.lblGross5),
                    (TextView) tblRow.findViewById(R.id.lblGross6),
                    (TextView) tblRow.findViewById(R.id.lblGross7),
                    (TextView) tblRow.findViewById(R.id.lblGross8),
                    (TextView) tblRow.findViewById(R.id.lblGross9),
                    (TextView) tblRow.findViewById(R.id.lblGrossSubTotal),
                    (TextView) tblRow.findViewById(R.id.lblGrossTotal)
            };
            row.grosses = grossRow;
            // Each gross cell gets its own ScoreCell with column 0 to 10. Only columns 0 to 8, the
            // holes, get the click listener, so subtotal and total cells do nothing on tap.
            for (TextView lbl : grossRow) {
                ScoreCell cell = new ScoreCell();
                cell.column = j;
                cell.row = row;
                lbl.setTag(cell);
                if (j < 9) {
                    lbl.setOnClickListener(l);
                }
                j++;
            }

            j = 0;

            TextView[] netRow = {
                    (TextView) tblRow.findViewById(R.id.lblNet1),
                    (TextView) tblRow.findViewById(R.id.lblNet2),
                    (TextView) tblRow.findViewById(R.id.lblNet3),
                    (TextView) tblRow.findViewById(R.id.lblNet4),
                    (TextView) tblRow.findViewById(R.id.lblNet5),
                    (TextView) tblRow.findViewById(R.id.lblNet6),
                    (TextView) tblRow.findViewById(R.id.lblNet7),
                    (TextView) tblRow.findViewById(R.id.lblNet8),
                    (TextView) tblRow.findViewById(R.id.lblNet9),
                    (TextView) tblRow.findViewById(R.id.lblNetSubTotal),
                    (TextView) tblRow.findViewById(R.id.lblNetTotal)
            };
            row.nets = netRow;
            for (TextView lbl : netRow) {
                // A net cell shares the ScoreCell of the gross cell in the same column, so tapping
                // either cell opens the same hole.
                lbl.setTag(row.grosses[j].getTag());
                if (j < 9) {
                    lbl.setOnClickListener(l);
                }
                j++;
            }

            row.totalLayout = (LinearLayout) tblRow.findViewById(R.id.layoutTotal);
        }

        this.mLblHoleSubTotal = (TextView) findViewById(R.id.lblHoleSubTotal);
    }

    /**
     * Called from inBackground off the UI thread, and only fills beans; all drawing happens
     * afterward in postExecute.
     */
    private void loadScore() throws JSONException, Exception {
        // Every member first gets one fresh, unset MemberScoreBean per course hole. Lookups by
        // hole index then always find an entry, and holes missing from the response stay unset.
        int holeCount = mGolconBean.getHoles().size();
        for (MemberInfoBean member : mGolconBean.lhmMemberInfoBean.values()) {
            if (null == member.scores) {
                member.scores = new ArrayList<MemberScoreBean>();
            } else {
                member.scores.clear();
            }
            for (int i = 0; i < holeCount; ++i) {
                member.scores.add(new MemberScoreBean());
            }
        }

        // Fetches the entries for the whole competition in one call; a missing slst key or field
        // makes org.json throw JSONException, which aborts the load.
        JSONObject result = Api.getScoreByHole(mGolconBean.entCompeInfoBean.CompeId);

        JSONArray objs = result.getJSONArray("slst");

        for (int i = 0; i < objs.length(); ++i) {
            JSONObject obj = objs.getJSONObject(i);
            long mid = obj.getLong("mid");
            MemberInfoBean member = mGolconBean.lhmMemberInfoBean.get(mid);
            // Entries for members not in lhmMemberInfoBean are ignored.
            if (null == member) {
                continue;
            }
            
            // no is a 1-based hole number that indexes the list built above, so an entry with no
            // 12 fills index 11; it must lie between 1 and the course's hole count.
            int no = obj.getInt("no");
            MemberScoreBean score = member.scores.get(no - 1);
            
            score.grossScore = obj.getInt("gsc");
            score.netScore = obj.getInt("nsc");
            // isSet marks a hole as reported; a reported gross below 1 is later drawn as a
            // withdrawal.
            score.hasComment = obj.getInt("cflg") == 1;
            score.isSet = true;
        }
    }

    /**
     * 表示対象組を設定する.
     */
    private void setInitGroup() {
        // Falls back to the first group; with no groups at all, mGroup keeps whatever value it
        // had.
        List<GroupInfoBean> groups = mGolconBean.GroupInfoList();
        if (groups.size() > 0) {
            mGroup = groups.get(0);
        }

        int groupCode;
        int groupNo;
        // Which group to open, in priority order: a saved container, then the member's own group
        // when coming from the leaderboard, then the competition's own group. Integer.valueOf
        // throws NumberFormatException if a container value is missing or not numeric.
        if (mContainer != null) {
            @SuppressWarnings("unchecked")
            Map<String, String> map = (Map<String, String>) mContainer;
            groupCode = Integer.valueOf(map.get("code"));
            groupNo = Integer.valueOf(map.get("no"));
            // Only the container restores the half; the other two paths derive it below.
            mOutIn = Integer.valueOf(map.get("outin"));
        } else if (mPreviousIsLeaderBoard) {
            MemberInfoBean member = mGolconBean.entMemberInfoBean;
            groupCode = member.GroupCode;
            groupNo = member.GroupNumber;
        } else {
            groupCode = mGolconBean.entCompeInfoBean.OnesGroupCode;
            groupNo = mGolconBean.entCompeInfoBean.OnesGroupNumber;
        }
        // Matches on both code and number; if nothing matches, the first group chosen above is
        // kept.
        for (GroupInfoBean group : groups) {
            if (group.code == groupCode && group.no == groupNo) {
                mGroup = group;
                break;
            }
        }

        // With no saved container, the half follows the group's last input hole, with its sign
        // ignored (with no group at all, it stays as it is). For example, 7 gives OUT and 12 gives IN. A container keeps the half the user
        // had open.
        if (null == mContainer && null != mGroup) {
            int hole = mGroup.getLastInputHole();
            mOutIn =  (Math.abs(hole) < 10) ? 2 : 1;
        }
        
        // Button state mirrors mOutIn the same way onClick sets it: the button of the shown half
        // is disabled.
        if (mOutIn == 2) {
            // OUT
            mBtnOut.setEnabled(false);
            mBtnIn.setEnabled(true);
        } else {
            // IN
            mBtnOut.setEnabled(true);
            mBtnIn.setEnabled(false);
        }
    }

    /**
     * ボタン押下時の組変更処理を行う.
     * 
     * @param prevNext
     *            　前の組なら-1、次の組なら+1
     */
    private void changeGroup(int prevNext) {
        // Reference comparison: when getNewGroup returns the current group, nothing is redrawn. A
        // newly drawn group keeps the current scroll position.
        GroupInfoBean newGroup = getNewGroup(prevNext);
        if (newGroup != this.mGroup) {
            this.mGroup = newGroup;
            updateScore(false);
        }
    }

    /**
     * Returns the current group for an empty list or a zero step, and the first group when the
     * current one is absent from the list. Otherwise it follows the group's prev or next link
     * rather than its list position.
     */
    private GroupInfoBean getNewGroup(int prevNext) {
        List<GroupInfoBean> groups = mGolconBean.GroupInfoList();
        if (groups.size() < 1) {
            return mGroup;
        }

        int index = groups.indexOf(mGroup);
        if (index < 0) {
            return groups.get(0);
        }

        if (prevNext < 0) {
            return mGroup.prev;
        } else if (prevNext > 0) {
            return mGroup.next;
        } else {
            return mGroup;
        }
    }

    /**
     * Wraps updateScore_ so a drawing failure logs the stack and shows the system error dialog
     * instead of propagating. It is called from onResume, onClick, changeGroup and postExecute.
     */
    private void updateScore(boolean resetScrollPosition) {
        try {
            updateScore_(resetScrollPosition);
        } catch (Exception e) {
            StackTraceElement[] traceArray = e.getStackTrace();
            for (StackTraceElement trace : traceArray) {
                Log.e("changeGroup", trace.toString());
            }
            showErrorDialog("システムエラーが起きました。");
        }
    }

    /**
     * Repaints every visible cell from mGroup, mOutIn and the in-memory scores. Because the views
     * are reused, each branch sets text, background, size or visibility explicitly, so nothing
     * from a previous group or half remains.
     */
    private void updateScore_(boolean resetScrollPosition) throws Exception {
        if (mGroup == null) {
            mLblGroup.setText("");
            return;
        }

        // Example: group number 3 with the IN code gives "IN 3組"; any other code shows OUT.
        String text = (mGroup.code == GroupInfoBean.GROUP_CODE_IN) ? "IN " : "OUT ";
        text += mGroup.no + "組";
        mLblGroup.setText(text);

        int holeStartIndex = 0;
        boolean hasTotal = false;
        // holeStartIndex is the offset into the hole and score lists, 0 for OUT and 9 for IN; the
        // 18-hole total column appears only for IN.
        if (mOutIn == 2) {
            this.mLblHoleSubTotal.setText(this.getString(R.string.g140_lbl_out_total));
        } else {
            this.mLblHoleSubTotal.setText(this.getString(R.string.g140_lbl_in_total));
            holeStartIndex = 9;
            hasTotal = true;
        }

        // For IN, holes must hold at least 18 entries, since indexes 9 to 17 are read.
        List<CourseHoleBean> holes = mGolconBean.getHoles();
        int shownParSubTotal = 0;
        for (int i = 0; i < 9; ++i) {
            CourseHoleBean hole = holes.get(holeStartIndex + i);
            mLblHoles[i].setText(String.valueOf(hole.HoleNo));
            mLblPars[i].setText(String.valueOf(hole.Par));
            mLblHandis[i].setText(String.valueOf(hole.Hdcp));
            shownParSubTotal += hole.Par;
        }
        mLblPars[9].setText(String.valueOf(shownParSubTotal));
        mLblHoles[10].setVisibility(hasTotal ? View.VISIBLE : View.GONE);
        mLblPars[10].setVisibility(hasTotal ? View.VISIBLE : View.GONE);
        mLblHandis[10].setVisibility(hasTotal ? View.VISIBLE : View.GONE);
        if (hasTotal) {
            // The course total is the shown back-nine par plus the front nine: pars of 36 and 36
            // give 72.
            int sum = shownParSubTotal;
            for (int i = 0; i < 9; ++i) {
                sum += holes.get(i).Par;
            }
            mLblPars[10].setText(String.valueOf(sum));
        }

        // -------------------------------------
        // 個人別スコア表示
        // -------------------------------------
        
        int rowIndex = 0;
        // Rows are filled in the group's member order, one row per member.
        for (MemberInfoBean member : mGroup.members) {
            ScoreRow row = mScoreRows[rowIndex];
            row.member = member;
            row.row.setVisibility(View.VISIBLE);

            row.name.setText(member.MemberName);
            // 	リタイア情報初期化
            boolean isRetire = false;
            boolean isSetScore = false;
            // Per-half sums. parSubTotal counts only holes with a valid gross, so the par passed
            // to netScore matches the holes actually summed.
            int parSubTotal = 0;
            int grossSubTotal = 0;
            int netSubTotal = 0;
            
            for (int i = 0; i < 9; ++i) {
                MemberScoreBean score = member.scores.get(holeStartIndex + i);
                TextView gross = row.grosses[i];
                TextView net = row.nets[i];
                
                if (score.isSet) {
                    isSetScore = true;
                    CourseHoleBean hole = holes.get(holeStartIndex + i);
                    
                    // A reported gross below 1 is drawn as a dash with an empty net, and marks the
                    // member as retired for this half.
                    if (score.grossScore < 1) {
                        gross.setText("－");
                        net.setText("");
                        isRetire = true;
                    } else {
                        parSubTotal += hole.Par;
                        gross.setText(String.valueOf(score.grossScore));
                        // netSign builds the net cell's text from par, gross and net. Some of its
                        // results are marks that the loop near the end replaces with background
                        // images.
                        net.setText(StringUtil.netSign(hole.Par, score.grossScore, score.netScore));

                        grossSubTotal += score.grossScore;
                        netSubTotal += score.netScore;
                    }
                    
                    // Both branches set the background because the reused cell may still show
                    // another member's comment icon.
                    if (score.hasComment) {
                        gross.setBackgroundResource(R.drawable.icon_smallcomment);
                    } else {
                        gross.setBackgroundResource(R.color.bg_hbh_table_gross);
                    }
                } else {
                    gross.setText("");
                    gross.setBackgroundResource(R.color.bg_hbh_table_gross);
                    net.setText("");
                }
                // Disabled cells do not respond to taps, so only reported holes open the score
                // detail.
                gross.setEnabled(score.isSet);
                net.setEnabled(score.isSet);
            }
            
            // 合計欄
            TextView gross = row.grosses[9];
            TextView net = row.nets[9];
            // Any retired hole in this half shows 棄権 at 80% of a hole cell's text size. Otherwise
            // the size is set back to the hole cell's size, undoing an earlier 棄権 on this reused
            // cell.
            if (isRetire) {
                gross.setText("棄権");
                gross.setTextSize(TypedValue.COMPLEX_UNIT_PX, row.grosses[0].getTextSize() * 0.8f);
            } else if (isSetScore) {
                gross.setText(String.valueOf(grossSubTotal));
                gross.setTextSize(TypedValue.COMPLEX_UNIT_PX, row.grosses[0].getTextSize());
            } else {
                gross.setText("");
            }
            // The net subtotal is always computed, even when no hole is reported and all sums are
            // 0.
            net.setText(StringUtil.netScore(parSubTotal, grossSubTotal, netSubTotal));
            
            row.totalLayout.setVisibility(hasTotal ? View.VISIBLE : View.GONE);
            if (hasTotal) {
                // The total starts from this half's sums and adds the front nine. isRetire and
                // isSetScore carry over, so a retirement on either half shows 棄権 in the total.
                int parAllTotal = parSubTotal;
                int grossAllTotal = grossSubTotal;
                int netAllTotal = netSubTotal;
                for (int i = 0; i < 9; ++i) {
                    MemberScoreBean score = member.scores.get(i);
                    if (score.isSet) {
                        isSetScore = true;
                        CourseHoleBean hole = holes.get(i);
                        if (score.grossScore < 1) {
                            isRetire = true;
                        } else {
                            parAllTotal += hole.Par;
                            grossAllTotal += score.grossScore;
                            netAllTotal += score.netScore;
                        }
                    }
                }
                
                gross = row.grosses[10];
                net = row.nets[10];
                if (isRetire) {
                    gross.setText("棄権");
                    gross.setTextSize(TypedValue.COMPLEX_UNIT_PX, row.grosses[0].getTextSize() * 0.8f);
                } else if (isSetScore) {
                    gross.setText(String.valueOf(grossAllTotal));
                    gross.setTextSize(TypedValue.COMPLEX_UNIT_PX, row.grosses[0].getTextSize());
                } else {
                    gross.setText("");
                }
                
                net.setText(StringUtil.netScore(parAllTotal, grossAllTotal, netAllTotal));
            }
            
            // ネット列のbackground設定
            for (int i = 0; i < 9; ++i) {
                net = row.nets[i];
                CharSequence c = net.getText();
                if ("◎".equals(c)) {
                    net.setBackgroundResource(R.drawable.bg_double_circle);
                    net.setText("");
                } else if ("○".equals(c)) {
                    net.setBackgroundResource(R.drawable.bg_circle);
                    net.setText("");
                } else if ("－".equals(c)) {
                    net.setBackgroundResource(R.drawable.bg_line);
                    net.setText("");
                } else if ("△".equals(c)) {
                    net.setBackgroundResource(R.drawable.bg_triangle);
                    net.setText("");
                } else {
                    net.setBackgroundResource(R.color.bg_hbh_table_net);
                }
            }
            
            ++rowIndex;
        }

        // Hides unused rows; for example, a group of 3 leaves row index 3 hidden.
        for (int i = rowIndex; i < mScoreRows.length; ++i) {
            this.mScoreRows[i].row.setVisibility(View.GONE);
        }

        // Only a half switch resets the scroll; group changes and reloads keep the horizontal
        // position.
        if (resetScrollPosition) {
            mSvScore.scrollTo(0, 0);
        }
    }

    /**
     * The tapped member becomes entMemberInfoBean in the shared bean before the bean is sent to
     * the detail screen. This screen is not finished, so it resumes afterward.
     */
    private void onScoreClick(TextView lbl) {
        ScoreCell cell = (ScoreCell) lbl.getTag();
        ScoreRow row = cell.row;
        mGolconBean.entMemberInfoBean = row.member;

        Intent intent = new Intent(this, ShowScoreActivity.class);
        intent.putExtra("parent_activity", "G140");
        intent.putExtra("entGolconBean", mGolconBean);

        int holeIndex = cell.column;
        // Column index to hole number: OUT adds 1 and IN adds 10, so column 3 opens hole 4 on OUT
        // and hole 13 on IN.
        intent.putExtra("Hole", holeIndex + (mOutIn == 2 ? 1 : 10));
        startActivity(intent);
    }

    /**
     * mDoLoad is cleared only when loadScore returns normally; any exception is rethrown
     * unchanged.
     */
    @Override
    protected Integer inBackground(int procId) throws Exception {
        try {
            switch (procId) {
                case TASK_ID_LOAD_SCORE: {
                    loadScore();
                    // Later onResume calls then skip the API and redraw from the beans filled
                    // here.
                    mDoLoad = false;
                    break;
                }
            }
        } catch (Exception e) {
            throw e;
        }

        return procId;
    }

    @Override
    protected void postExecute(int procId) {
        try {
            switch (procId) {
                case TASK_ID_LOAD_SCORE: {
                    // Runs each time a load completes. setInitGroup must come first, because
                    // updateScore_ draws from mGroup and mOutIn.
                    setInitGroup();
                    updateScore(false);
                    break;
                }
            }
        } catch (Exception e) {
            StackTraceElement[] traceArray = e.getStackTrace();
            for (StackTraceElement trace : traceArray) {
                Log.e("onCreate", trace.toString());
            }
            showErrorDialog("システムエラーが起きました。");
        }
    }

    /**
     * Stores the current group code, number and half as strings in a HashMap, the format
     * setInitGroup parses back; mGroup must be non-null.
     */
    private Serializable getContainer() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("code", String.valueOf(mGroup.code));
        map.put("no", String.valueOf(mGroup.no));
        map.put("outin", String.valueOf(mOutIn));
        return (Serializable) map;
    }

}
