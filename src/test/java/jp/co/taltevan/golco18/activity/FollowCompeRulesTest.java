/*
 * Checks three rules of a competition in play: how the leaderboard ranks members after one hole,
 * how StringUtil marks and totals net scores against par, and how CommentListAdapter shows the
 * time of each comment. Only the first test drives the real screens through AppDriver. The other
 * two call StringUtil and the adapter directly with hand-built beans.
 */
package jp.co.taltevan.golco18.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import jp.co.taltevan.golco18.adapter.CommentListAdapter;
import jp.co.taltevan.golco18.bean.CommentBean;
import jp.co.taltevan.golco18.bean.CompeInfoBean;
import jp.co.taltevan.golco18.bean.GolconBean;
import jp.co.taltevan.golco18.bean.MemberInfoBean;
import jp.co.taltevan.golco18.util.StringUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The TabShadows classes stand in for the tab host, tab spec, tab activity and activity group
 * framework classes for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.RealTabHost.class, TabShadows.RealTabSpec.class, TabShadows.RealTabActivity.class,
        TabShadows.RealActivityGroup.class, TabShadows.TabChildren.class})
public class FollowCompeRulesTest {

    @Before
    public void setUp() {
        AppDriver.setUp();
    }

    @Test
    public void rankingSharesTiedRanksAndPutsRetiredMembersLast() throws Exception {
        // The organizer has handicap 12 and is placed in group code 2 (OUT), group number 1. The
        // three members added next join the same group with handicap 0.
        ShowConfirmCompeInfoActivity compe = AppDriver.createCompetition(AppDriver.launch(), "月例会", "20261206", "山田", 2, 1);
        for (String name : new String[] {"木村", "林", "森"}) {
            compe = AppDriver.addMember(compe, name, "0", 2, 1);
        }
        // This member goes to group code 1 (IN), group 1, so no score is entered for them when the
        // OUT 1 group plays hole 1.
        compe = AppDriver.startPlay(AppDriver.addMember(compe, "池田", "0", 1, 1));
        // Hole 1 is par 4 with HDCP 7, so 山田's handicap 12 takes a stroke off.
        compe = FollowCompeJobTest.enterHole(compe, 5, 3, 4, 0);
        // Scores are entered for the organizer, then the other three OUT 1 members: 5, 3, 4 and 0.
        ShowLeaderboardHostActivity host = (ShowLeaderboardHostActivity) AppDriver.clickNext(compe, R.id.btnLeaderboard);
        // Each row reads rank|name|net|holes. The one under par leads at -1, and the two at net
        // par share rank 2. The next rank is 4 (not 3) and goes to the member with no holes
        // played. The member entered with 0 gets '-' as rank and comes last.
        assertEquals(List.of("1|木村|-1|1", "2|山田|±0|1", "2|林|±0|1", "4|池田||0", "-|森||0"), FollowCompeJobTest.ranking(host));
    }

    @Test
    public void netMarksAndTotalsCompareTheNetWithPar() {
        // In these cases the mark follows the third argument minus the first: -3 and -2 give ◎, -1
        // gives ○, 0 gives －, +1 gives △, and +2 is written out as a number.
        assertEquals("◎ ◎ ○ － △ +2", String.join(" ", StringUtil.netSign(5, 5, 2), StringUtil.netSign(4, 4, 2),
                StringUtil.netSign(4, 5, 3), StringUtil.netSign(3, 4, 3), StringUtil.netSign(4, 5, 5), StringUtil.netSign(3, 6, 5)));
        // Totals are likewise the third argument minus the first, e.g. 35 - 36 = -1 and 39 - 36 =
        // +3, with ±0 for an even total. The all-zero call adds nothing, which is what leaves the
        // trailing space in the expected string.
        assertEquals("-1 +3 ±0 ", String.join(" ", StringUtil.netScore(36, 40, 35), StringUtil.netScore(36, 45, 39),
                StringUtil.netScore(36, 44, 36), StringUtil.netScore(0, 0, 0)));
    }

    @Test
    public void commentTimesReadHowLongAgo() {
        // The adapter is given a bean whose member map holds member 1, so comments with
        // CompeMemberId 1 can be matched to a member.
        GolconBean bean = new GolconBean();
        bean.entCompeInfoBean = new CompeInfoBean();
        MemberInfoBean member = new MemberInfoBean();
        member.MemberId = 1;
        member.MemberName = "山田";
        member.GroupCode = 2;
        member.GroupNumber = 1;
        bean.lhmMemberInfoBean = new LinkedHashMap<>();
        bean.lhmMemberInfoBean.put(1L, member);
        // Twenty-five hours back is more than a day old, so that comment's row is expected to show
        // a clock time instead of an elapsed time.
        Calendar dayBefore = Calendar.getInstance();
        dayBefore.add(Calendar.HOUR_OF_DAY, -25);
        ArrayList<CommentBean> comments = new ArrayList<>();
        // Ages in seconds: -60 is a minute in the future, and 9, 37, 125 and 7300 are past times.
        for (long ago : new long[] {-60, 9, 37, 125, 7300}) {
            comments.add(comment(new Date(System.currentTimeMillis() - ago * 1000)));
        }
        comments.add(comment(dayBefore.getTime()));
        // The ListView only serves as the parent for the rows that AppDriver.rows builds from the
        // adapter.
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        CommentListAdapter adapter = new CommentListAdapter(RuntimeEnvironment.getApplication(), R.layout.tablerow_comment_list_left, comments, bean);
        List<String> times = new ArrayList<>();
        for (String row : AppDriver.rows(adapter, list)) {
            // The time is the fifth space-separated word of each row's text.
            times.add(row.split(" ")[4]);
        }
        // Traced through the ages: a future time and 9 s both read 数秒前, and 37 s drops to 30秒前.
        // 125 s reads as 2 minutes and 7300 s as 2 hours. The day-old comment shows its hour and
        // zero-padded minute.
        assertEquals(List.of("数秒前", "数秒前", "30秒前", "2分前", "2時間前",
                String.format("%d:%02d", dayBefore.get(Calendar.HOUR_OF_DAY), dayBefore.get(Calendar.MINUTE))), times);
    }

    // Builds a comment by member 1 on hole 3, differing only by its date.
    private static CommentBean comment(Date date) {
        CommentBean comment = new CommentBean();
        comment.CompeMemberId = 1;
        comment.HoleNumber = 3;
        comment.Comment = "ナイスパー";
        comment.CommentDate = date;
        return comment;
    }
}
