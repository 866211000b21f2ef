/*
 * Drives the member list and member edit screens to check input errors, the rule that the
 * organizer can't be deleted, recovery after a failed delete, and how members are grouped. Each
 * test starts from memberList, where the organizer is the only member. Any further row therefore
 * comes from a save made by that test. Rows read as OUT/IN, group number, name, optional birthday
 * and handicap. Only the first member of each group carries the group header.
 */
package jp.co.taltevan.golco18.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The member screens' checks and messages, the owner rule, and the grouping of the member list. */
@RunWith(RobolectricTestRunner.class)
public class MemberRulesTest {

    /**
     * When several checks fail, the error dialog lists these messages one per line, in the order
     * name, birthday, handicap, group.
     */
    private static final String NAME = "名前を入力してください";
    private static final String BIRTH = "誕生日に正しい日付を入力してください";
    private static final String HDCP = "ハンディキャップを２桁までの数値で入力してください";
    private static final String GROUP = "組を２桁までの数値で入力してください";

    @Before
    public void setUp() {
        AppDriver.setUp();
    }

    @Test
    public void memberChecksShowEveryFailingMessageAndKeepTheMemberOut() {
        ShowMemberListActivity members = memberList(AppDriver.launch());
        RegisterMemberActivity add = (RegisterMemberActivity) AppDriver.clickNext(members, R.id.btnRegMember);

        // An empty form fails name, handicap and group, but not birthday, so a blank birthday is
        // allowed.
        assertEquals(String.join("\n", NAME, HDCP, GROUP), errorOnSave(add));
        // The arguments are name, birthday, handicap, group code and group number. Month 13, a
        // three-digit handicap and group number 0 each fail their check.
        AppDriver.fillMember(add, "鈴木一郎", "20261340", "100", 1, "0");
        assertEquals(String.join("\n", BIRTH, HDCP, GROUP), errorOnSave(add));
        // A blank birthday and group 1 pass, leaving only the handicap "x" to fail.
        AppDriver.fillMember(add, "鈴木一郎", "", "x", 1, "1");
        assertEquals(HDCP, errorOnSave(add));

        // An unparsable birthday is refused as soon as the user leaves the field.
        add.findViewById(R.id.txtBirth).requestFocus();
        // Focus moves off the birthday field with a value that isn't a date, so the toast appears
        // and focus is pulled back to the birthday field.
        AppDriver.type(add, R.id.txtBirth, "2026");
        add.findViewById(R.id.txtHandiCap).requestFocus();
        assertEquals("日付形式で入力してください", ShadowToast.getTextOfLatestToast());
        assertTrue(add.findViewById(R.id.txtBirth).isFocused());

        // Leaving without a successful save leaves the organizer as the only row.
        AppDriver.back(add);
        members = (ShowMemberListActivity) AppDriver.next(add);
        assertEquals(List.of("OUT 1組 山田太郎  HDCP:12"), AppDriver.rows(members));
    }

    @Test
    public void ownerCannotBeDeletedAndAFailedDeleteLeavesTheMemberToBeUpdated() {
        ShowMemberListActivity members = memberList(AppDriver.launch());
        AppDriver.clickRow(members, "山田太郎");
        RegisterMemberActivity owner = (RegisterMemberActivity) AppDriver.next(members);
        assertEquals("メンバー編集", AppDriver.text(owner, R.id.lblTitle));
        // The organizer's edit screen hides the delete button instead of disabling it.
        assertEquals(View.GONE, owner.findViewById(R.id.btnDelete).getVisibility());
        AppDriver.back(owner);
        // Group code 1 is IN, so this member starts as IN 1組 with handicap 20 and no birthday.
        members = AppDriver.addMember((ShowMemberListActivity) AppDriver.next(owner), "鈴木一郎", "", "20", 1, 1);

        AppDriver.clickRow(members, "鈴木一郎");
        RegisterMemberActivity edit = (RegisterMemberActivity) AppDriver.next(members);
        AppDriver.click(edit, R.id.btnDelete);
        AppDriver.press(AppDriver.dialog(), DialogInterface.BUTTON_NEGATIVE);
        // Cancelling the confirmation closes it and opens no other dialog; the member stays.
        assertNull(AppDriver.dialog());
        // With a handicap that doesn't read as a number the delete fails; the next save must
        // update, not delete.
        AppDriver.type(edit, R.id.txtHandiCap, "x");
        AppDriver.click(edit, R.id.btnDelete);
        AppDriver.press(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("システムエラーが起きました。", AppDriver.message(AppDriver.dialog()));
        // Closing the system error keeps the edit screen open with the member still there, so the
        // save below must update it.
        AppDriver.press(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        AppDriver.type(edit, R.id.txtHandiCap, "20");
        AppDriver.type(edit, R.id.txtGroupNumber, "2");
        members = (ShowMemberListActivity) AppDriver.clickNext(edit, R.id.btnHeader);
        // The save applied both the new handicap and the new group number, moving the member to IN
        // 2組.
        assertEquals(List.of("OUT 1組 山田太郎  HDCP:12", "IN 2組 鈴木一郎  HDCP:20"), AppDriver.rows(members));

        // A delete sends no group, so an emptied group field doesn't stop it.
        AppDriver.clickRow(members, "鈴木一郎");
        edit = (RegisterMemberActivity) AppDriver.next(members);
        AppDriver.type(edit, R.id.txtGroupNumber, "");
        AppDriver.click(edit, R.id.btnDelete);
        AppDriver.press(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        members = (ShowMemberListActivity) AppDriver.next(edit);
        // The blank group number blocked nothing, and the member is gone from the list.
        assertEquals(List.of("OUT 1組 山田太郎  HDCP:12"), AppDriver.rows(members));
    }

    @Test
    public void membersShowUnderOneHeaderPerGroupOutFirst() {
        ShowMemberListActivity members = memberList(AppDriver.launch());
        // Birthdays given as "19800501" and as "1975/12/03" are both accepted and shown in the 年月日
        // form.
        members = AppDriver.addMember(members, "鈴木一郎", "19800501", "20", 1, 1);
        // A handicap entered as "+3" keeps its sign in the row.
        members = AppDriver.addMember(members, "佐藤花子", "", "+3", 2, 2);
        members = AppDriver.addMember(members, "田中次郎", "1975/12/03", "0", 1, 1);

        // OUT groups come before IN groups. The member who shares IN 1組 with the previous row has
        // no header of their own.
        assertEquals(List.of("OUT 1組 山田太郎  HDCP:12", "OUT 2組 佐藤花子  HDCP:+3",
                "IN 1組 鈴木一郎 1980年05月01日 HDCP:20", "田中次郎 1975年12月03日 HDCP:0"), AppDriver.rows(members));

        AppDriver.back(members);
        ShowConfirmCompeInfoActivity compe = (ShowConfirmCompeInfoActivity) AppDriver.next(members);
        // The summary counts all four members, the organizer included.
        assertEquals("4名", AppDriver.text(compe, R.id.lblMemberNumber));
        ViewGroup table = compe.findViewById(R.id.tblMember);
        List<String> lines = new ArrayList<>();
        // On the summary table, each group header is a row of its own, separate from its members'
        // rows; texts collects every text in a row.
        for (int i = 0; i < table.getChildCount(); i++) {
            StringBuilder line = new StringBuilder();
            AppDriver.texts(table.getChildAt(i), line);
            lines.add(line.toString().trim());
        }
        assertEquals(Arrays.asList("OUT 1組", "山田太郎  HDCP:12", "OUT 2組", "佐藤花子  HDCP:+3",
                "IN 1組", "鈴木一郎 1980年05月01日 HDCP:20", "田中次郎 1975年12月03日 HDCP:0"), lines);
    }

    /** A new competition (organizer 山田太郎, OUT 1) and its member list. */
    private static ShowMemberListActivity memberList(ShowCompeListActivity list) {
        // Date "20261010", with the organizer in group code 2 (OUT), group 1.
        ShowConfirmCompeInfoActivity compe = AppDriver.createCompetition(list, "春季コンペ", "20261010", "山田太郎", 2, 1);
        // linMember opens the member list for this competition.
        return (ShowMemberListActivity) AppDriver.clickNext(compe, R.id.linMember);
    }



    /** Saves, expecting the error dialog; returns its message and closes it. */
    private static String errorOnSave(RegisterMemberActivity screen) {
        // btnHeader is the save button on the member screen.
        AppDriver.click(screen, R.id.btnHeader);
        AlertDialog dialog = AppDriver.dialog();
        assertEquals("エラー", shadowOf(dialog).getTitle().toString());
        String message = AppDriver.message(dialog);
        AppDriver.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Pressing OK must close the error without opening a second dialog.
        assertNull(AppDriver.dialog());
        return message;
    }

}
