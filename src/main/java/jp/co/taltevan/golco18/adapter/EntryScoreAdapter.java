/*
 * Binds one row per entry for a single hole's score card. In editing mode a row shows plus and
 * minus buttons and comment buttons; otherwise it shows the stored gross score read-only. setHole
 * must be called before any row is drawn, because each row picks the member's score at index
 * HoleNo - 1. Scores changed in a row are written to the entry bean's score field, not to the
 * stored score, through the bean kept as the score label's tag. A per-position cache of each row's
 * comment buttons lets the caller switch a row's comment indicator after a comment is edited,
 * without redrawing the list.
 */
package jp.co.taltevan.golco18.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import jp.co.taltevan.golco18.activity.R;
import jp.co.taltevan.golco18.bean.CourseHoleBean;
import jp.co.taltevan.golco18.bean.EntryScoreInfoBean;
import jp.co.taltevan.golco18.bean.MemberInfoBean;
import jp.co.taltevan.golco18.bean.MemberScoreBean;

public class EntryScoreAdapter extends ArrayAdapter<EntryScoreInfoBean> {
	/**
	 * Upper bound for the plus button: a score of 25 stays 25 when plus is pressed.
	 */
	private static final int MAX_SCORE = 25;
	protected List<EntryScoreInfoBean> mItems;
	protected LayoutInflater mInflater;
	protected int mResourceId;
	protected int mFixedFontColor;
	protected int mDefaultFontColor;
	protected int mRetireFontColor;
	protected OnCommentButtonClickListener mCommentButtonClickListner;
	protected CourseHoleBean mHole;
	protected boolean mEditing;
	/**
	 * Index i holds the comment button last bound to position i, or null if that button has since
	 * been reused for another position; mBtnCommentHases is kept the same length and filled in
	 * step.
	 */
	protected List<Button> mBtnComments;
	protected List<Button> mBtnCommentHases;

	/**
	 * Font colours are read once here: fixed for a confirmed score, default for the par
	 * placeholder, and retire for the withdrawal label.
	 */
	public EntryScoreAdapter(Context context, int resourceId,
		List<EntryScoreInfoBean> items) {
		super(context, resourceId, items);
		this.mItems = items;
		this.mResourceId = resourceId;
		this.mInflater =
			(LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Resources r = context.getResources();
		mFixedFontColor = r.getColor(R.color.ft_btn_num_fix);
		mDefaultFontColor = r.getColor(R.color.ft_btn_num_default);
		mRetireFontColor = r.getColor(R.color.ft_btn_retire);
		mBtnComments = new LinkedList<Button>();
		mBtnCommentHases = new LinkedList<Button>();
	}

	/**
	 * コメントボタンのクリックリスナーのセッター
	 * 
	 * @param listener コメントボタンのクリックリスナー
	 */
	public void setCommentButtonClickListener(
		OnCommentButtonClickListener listener) {
		mCommentButtonClickListner = listener;
	}

	/**
	 * 表示している、ホールを設定するセッター
	 * 
	 * @param hole
	 */
	public void setHole(CourseHoleBean hole) {
		mHole = hole;
	}

	/**
	 * 編集モードを設定するセッター
	 * 
	 * @param editing 編集モードの場合に true
	 */
	public void setEditing(boolean editing) {
		mEditing = editing;
	}

	@Override
	public View getView(int position, View view, final ViewGroup parent) {
		if (view == null) {
			view = mInflater.inflate(mResourceId, null);
		}

		if (mItems != null) {
			final EntryScoreInfoBean bean = mItems.get(position);
			final MemberInfoBean member = bean.member;
			// HoleNo is one-based, so hole 1 reads scores index 0; mHole must already be set or
			// this line fails.
			final MemberScoreBean score = member.scores.get(mHole.HoleNo - 1);

			// コメントが設定されているか
			boolean hasComment = false;
			if (bean.comment == null) {
				hasComment = score.hasComment;
			} else if (bean.comment.length() > 0) {
				hasComment = true;
			} else {
				// 無し
			}

			// 名前セット
			TextView lblMemberName =
				(TextView) view.findViewById(R.id.lblMemberName);
			lblMemberName.setText(member.MemberName);

			// コメントボタンのセット
			final Button btnComment =
				(Button) view.findViewById(R.id.btnComment);
			final Button btnCommentHas =
				(Button) view.findViewById(R.id.btnCommentHas);
			// Each bind makes a new listener holding this position's score and bean, so a recycled
			// row reports the member it now shows.
			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// コメントボタンのクリックイベントをハンドリング
					if (mCommentButtonClickListner != null) {
						mCommentButtonClickListner.onClick(v, score, bean);
					}
				}
			};
			if (mEditing) {
				if (hasComment) {
					btnComment.setVisibility(View.GONE);
					btnCommentHas.setVisibility(View.VISIBLE);
				} else {
					btnComment.setVisibility(View.VISIBLE);
					btnCommentHas.setVisibility(View.GONE);
				}
				btnComment.setOnClickListener(listener);
				btnCommentHas.setOnClickListener(listener);
			} else {
				// 編集モードでなければ非表示
				btnComment.setVisibility(View.GONE);
				btnCommentHas.setVisibility(View.GONE);
			}
			// Pads both lists with nulls up to position; for example, size 2 and position 4 adds
			// indexes 2, 3 and 4, so the set calls below stay in range.
			if (mBtnComments.size() <= position) {
				// コメントボタンを長さキャッシュが足りない場合に増やす
				for (int n = mBtnComments.size(); n <= position; n++) {
					mBtnComments.add(null);
					mBtnCommentHases.add(null);
				}
			}
			// キャッシュにコメントボタンの情報を覚えておく; a recycled row's buttons leave the
			// position they were cached for
			Collections.replaceAll(mBtnComments, btnComment, null);
			Collections.replaceAll(mBtnCommentHases, btnCommentHas, null);
			mBtnComments.set(position, btnComment);
			mBtnCommentHases.set(position, btnCommentHas);

			// スコアレイアウト
			LinearLayout layoutScore =
				(LinearLayout) view.findViewById(R.id.layoutScore);
			LinearLayout layoutScoreStatic =
				(LinearLayout) view.findViewById(R.id.layoutScoreStatic);

			if (mEditing) {
				// スコア入力モード時のみ、入力欄を表示
				layoutScore.setVisibility(View.VISIBLE);
				layoutScoreStatic.setVisibility(View.GONE);

				// スコア入力欄
				final TextView lblScore =
					(TextView) view.findViewById(R.id.lblScore);

				// スコアの表示 (a score entered on this visit first, so a redraw keeps it)
				if (bean.score != null) {
					// Order of precedence: a value entered on this screen, then the stored gross
					// score in the fixed colour, then par in the default colour; a retired entry
					// with no score starts at 0, which shows the withdrawal label.
					showScore(lblScore, bean.score, false);
				} else if (score.isSet) {
					// 既に入力されていれば、スコアを表示,確定の文字色
					showScore(lblScore, score.grossScore, false);
				} else {
					// 未入力ならパーを初期値として表示,デフォルトの文字色
					showScore(lblScore, bean.isRetire ? 0 : mHole.Par, true);
				}

				// スコア欄のタップで表示中のスコアを確定
				lblScore.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Amount 0 keeps the shown value but marks it fixed and writes it to the
						// bean, so a tap confirms the par placeholder as the score.
						onClickScore(lblScore, 0);
					}
				});

				// 増加ボタン
				Button btnPlus = (Button) view.findViewById(R.id.btnPlus);
				btnPlus.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onClickScore(lblScore, +1);
					}
				});

				// 減少ボタン
				Button btnMinus = (Button) view.findViewById(R.id.btnMinus);
				btnMinus.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onClickScore(lblScore, -1);
					}
				});

				// A long press on minus sets withdrawal (0) at once instead of stepping down;
				// returning true consumes the press so the plain click does not also fire.
				btnMinus.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						onClickScore(lblScore, null);
						return true;
					}
				});

				// 変更するための情報を覚えておく
				lblScore.setTag(bean);
			} else {
				layoutScore.setVisibility(View.GONE);
				layoutScoreStatic.setVisibility(View.VISIBLE);

				// スコア表示欄
				TextView lblScoreStatic =
					(TextView) view.findViewById(R.id.lblScoreStatic);

				// Read-only mode shows "-" for an unset score and looks only at the stored score,
				// not at bean.score.
				if (score.isSet) {
					showScore(lblScoreStatic, score.grossScore, false);
				} else {
					showScore(lblScoreStatic, null, false);
				}
			}
		}
		return view;
	}

	/**
	 * クリック時にスコアを変更
	 * 
	 * @param scoreView スコアの表示部分
	 * @param amount +1ならスコアプラス、0ならスコアセット（変化無し）、-1ならスコアマイナス、nullなら棄権
	 */
	protected void onClickScore(TextView scoreView, Integer amount) {
		// Text that is not a number, such as "-" or the withdrawal label, fails to parse and
		// leaves score at 0.
		int score = 0;
		try {
			score = Integer.parseInt(scoreView.getText().toString());
		} catch (Exception e) {
		}

		// Worked cases: minus on 2 gives 1; minus on 1 gives 0 and the withdrawal label; plus on
		// the withdrawal label gives 1; null or minus on 0 changes nothing and writes nothing to
		// the bean.
		if (amount == null) {
			// null指定で棄権（0）に変更
			if (score > 0) {
				showScore(scoreView, 0, false, true);
			}
		} else if (amount < 0) {
			if (score > 0) {
				showScore(scoreView, score - 1, false, true);
			}
		} else if (amount > 0) {
			if (score < MAX_SCORE) {
				showScore(scoreView, score + 1, false, true);
			}
		} else {
			// 0の場合、表示するのみ
			showScore(scoreView, score, false, true);
		}
	}

	/**
	 * スコアを表示する
	 * 
	 * @param scoreView スコアの表示部分
	 * @param score スコア
	 * @param isDefault スコアが初期値ならtrue、既に存在するならfalse
	 */
	protected void showScore(TextView scoreView, Integer score,
		boolean isDefault) {
		// Display only: isChanged is false, so the bean is not updated, and this form works before
		// the view's tag is set.
		showScore(scoreView, score, isDefault, false);
	}

	/**
	 * スコアを表示する
	 * 
	 * @param scoreView スコアの表示部分
	 * @param score スコア
	 * @param isDefault スコアが初期値ならtrue、既に存在するならfalse
	 * @param isChanged スコアを入力後の場合にtrue、初期表示時ならfalse
	 */
	protected void showScore(TextView scoreView, Integer score,
		boolean isDefault, boolean isChanged) {
		// Null shows "-" at the large size; any value below 1 counts as withdrawal and uses the
		// retire colour whatever isDefault says.
		if (score == null || score >= 1) {
			scoreView.setTextSize(32);
			if (score == null) {
				scoreView.setText("-");
			} else {
				scoreView.setText(String.valueOf(score));
			}
			if (isDefault) {
				scoreView.setTextColor(mDefaultFontColor);
			} else {
				scoreView.setTextColor(mFixedFontColor);
			}
		} else {
			// スコアが１未満なら、棄権スコアとして表示
			scoreView.setTextSize(16);
			scoreView.setText("棄権");
			scoreView.setTextColor(mRetireFontColor);
		}

		// The view's tag must be the EntryScoreInfoBean set in getView; the shown value, including
		// 0 for withdrawal, becomes bean.score.
		if (isChanged) {
			// スコアを入力後の場合はBeanの値を変更
			EntryScoreInfoBean bean = (EntryScoreInfoBean) scoreView.getTag();
			bean.score = score;
		}
	}

	/**
	 * スコアコメントが存在するかどうかを書き込みボタンと閲覧ボタンの表示で表す
	 * 
	 * @param position
	 * @param hasComment コメントを持っている場合はtrue
	 */
	public void setCommentButtonVisibility(int position, boolean hasComment) {
		// getView must already have drawn this position, or the lookup fails. A row no longer
		// shown has no buttons; getView sets them from the bean when it is drawn again.
		Button btnComment = mBtnComments.get(position);
		Button btnCommentHas = mBtnCommentHases.get(position);
		if (btnComment == null) {
			return;
		}
		// Same rule as getView in editing mode: exactly one of the two buttons is visible.
		if (hasComment) {
			btnComment.setVisibility(View.GONE);
			btnCommentHas.setVisibility(View.VISIBLE);
		} else {
			btnComment.setVisibility(View.VISIBLE);
			btnCommentHas.setVisibility(View.GONE);
		}
	}

	/**
	 * コメントボタンのクリックリスナー
	 */
	public interface OnCommentButtonClickListener {
		/**
		 * @param view View
		 * @param scoreBean スコア情報
		 * @param entryBean 参加情報
		 */
		public void onClick(View view, MemberScoreBean scoreBean,
			EntryScoreInfoBean entryBean);
	}
}
