import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Passed to platformRequest() when the main menu confirms selection 5, just before iApp.exit()
     * is called.
     */
    String forwardUrl = "http://games.example/forward.jsp?from=kjavagame&bid=4";
    Session session;
    /**
     * Read on page 41 when the left soft key is pressed: while false a PageCanvas is started on
     * its own thread, and when true the current pack is reopened and the exit's script is loaded.
     */
    static boolean ready = false;
    static int tick = 0;
    /**
     * Loop condition of run(); once it is false the game thread leaves its loop and calls
     * iApp.exit().
     */
    static boolean running = true;

    /**
     * Indexed by missionIndex, which script command 'F' or a loaded save sets, and wrapped to 100
     * pixels for the mission tab of the role menu.
     */
    static final String[] missionTexts = {"\u4efb\u52a1\u4e00\uff1a\u627e\u5230\u5c71\u6d1e,\u8eb2\u907f\u5df4\u59c6\u7684\u8ffd\u6740\u3002",
            "\u4efb\u52a1\u4e00\uff1a\u627e\u5230\u5df4\u59c6\uff0c\u5e76\u6467\u6bc1\u5df4\u59c6\u7684\u9634\u8c0b\uff01"};
    /**
     * Main-menu items 2 and 3 show storyTexts[menuIndex - 2] on the scrolling text page 3; the
     * second entry holds only line breaks.
     */
    static final String[] storyTexts = {"\n\n\u6545\u4e8b\u80cc\u666f\uff1a\u4eba\u65cf\u4e0e\u9f99\u65cf\u672c\u5df2\u548c\u5e73\u5171\u5904\u51e0\u4e2a\u4e16\u7eaa\uff0c\u4e00\u6b21\u4eba\u9f99\u6b22\u5e86\u7684\u5bb4\u4f1a\u4e0a\u9f99\u738b\u88ab\u5bb3\uff0c\u4eba\u7c7b\u56fd\u738b\u88ab\u8bec\u9677\u4e3a\u51f6\u624b\uff0c\u9f99\u65cf\u5df4\u59c6\u51b3\u5b9a\u6d88\u706d\u4eba\u7c7b\uff0c\u4e3b\u89d2\u9f99\u6218\u58eb\u5e15\u7d22\u89c9\u5f97\u4e8b\u51fa\u6709\u56e0\uff0c\u4e3a\u4e86\u5f04\u6e05\u4e8b\u60c5\u771f\u76f8\uff0c\u4ed6\u7ad9\u5728\u4e86\u4eba\u7c7b\u4e00\u8fb9......\n\u6309\u952e\u5e2e\u52a9\uff1a\n\u65b9\u5411\u952e\u53ca2\u30014\u30016\u30018\u952e: \u56db\u65b9\u5411\u884c\u8d70\n\u5de6\u8f6f\u952e\uff1a\u6e38\u620f\u83dc\u5355\u3001\u786e\u5b9a\n\u53f3\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355\u3001\u53d6\u6d88\nOk\u548c5\u952e\uff1a\u5c04\u51fb\n",
            "\n\n"};
    /**
     * Five entries; menuIndex wraps within 0..4 on page 2, and entry 1 is replaced on screen by
     * noRecordText while no save exists.
     */
    static String[] mainMenuItems = {"\u65b0\u7684\u5f00\u59cb", "\u65e7\u7684\u56de\u5fc6", "\u6e38\u620f\u5e2e\u52a9",
            "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Four tabs drawn 32 pixels apart at the bottom of page 15; selectedTab is clamped to 0..3 and
     * picks which window the confirm key opens.
     */
    static String[] roleMenuItems = {"\u89d2\u8272", "\u88c5\u5907", "\u7269\u54c1", "\u4efb\u52a1"};
    static String noRecordText = "\u6ca1\u6709\u8bb0\u5f55";
    static String separator = ":";
    static String heroName = "\u5e15\u7d22";
    /**
     * Labels on the status window (page 16), each drawn with its value just to the right of the
     * label's measured width.
     */
    static String[] statusLabels = {"\u59d3\u540d:", "\u7b49\u7ea7:", "\u751f\u547d:", "\u9b54\u529b:", "\u4f53\u529b:",
            "\u653b\u51fb:", "\u9632\u5fa1:"};
    /**
     * Labels for equipCursor 0..3; any cursor value of 4 or more, which means the bag row, shows
     * the last entry.
     */
    static final String[] equipSlotNames = {"\u9888\u94fe", "\u6b66\u5668", "\u80f8\u7532", "\u624b\u6307", "\u88c5\u5907"};
    /**
     * Pause menu on page 11: index 0 resumes, 1 saves through page 32, 2 clears the inventories
     * and game state and returns to the main menu. boxWidth is sized to the widest entry.
     */
    static String[] pauseMenuItems = {"\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    static final String[] switchLabels = {"\u5173", "\u5f00"};
    /**
     * Prefixes of the first two lines of every item description built by openItemMenu().
     */
    static final String[] descLabels = {"\u5c5e\u6027", "\u8bf4\u660e"};
    /**
     * Labels for equipStats columns 1, 2, 3, 4 and 6 in an equipment description, in that order.
     */
    static final String[] bonusLabels = {"\u751f\u547d", "\u529b\u91cf", "\u9632\u5fa1", "\u5185\u529b\u63d0\u5347",
            "\u9700\u8981\u7b49\u7ea7"};
    /**
     * Prefix of the restore line in a consumable description: entry 0 for itemStats kind 0, entry
     * 1 for kind 1.
     */
    static final String[] potionLabels = {"\u8840", "\u5185\u529b"};
    /**
     * Filled in pairs from /spr.sps by loadSprites(), sized by the count at the head of /spr.spr.
     */
    public static String[] sprNames;
    public static String[] sprPaths;
    static final String[] itemColumns = {"ID", "\u9053\u5177\u540d\u5b57", "\u751f\u547d", "\u529b\u91cf", "\u9632\u5fa1",
            "\u5185\u529b", "\u4f69\u5e26\u90e8\u4f4d", "\u9053\u5177\u63cf\u8ff0"};
    /**
     * Rows are indexed by equipment id 0..15, which is the byte stored in equipSlots or
     * equipInventory minus 1. Column 1 is drawn as the item name; columns 2 and 3 follow
     * descLabels[0] and descLabels[1] in the description box.
     */
    static final String[][] itemTable = {{"0", "\u7ea2\u7ef8\u5934\u5dfe ", "\u5934\u9970\u7269",
            "\u4f69\u5e26\u9970\u54c1\uff0c\u6548\u679c\u56e0\u4eba\u800c\u5f02\uff0c\u540c\u65f6\u4e5f\u662f\u8eab\u4efd\u7684\u8c61\u5f81\u3002"},
            {"1", "\u91d1\u5934\u5708", "\u5934\u9970\u7269",
            "\u7531\u96be\u5f97\u4e00\u89c1\u7684\u7ea2\u5b9d\u77f3\u4e32\u8054\u505a\u6210\uff0c\u6781\u5176\u73cd\u8d35\uff0c\u4e00\u822c\u4e3a\u738b\u516c\u8d35\u65cf\u6240\u6709\uff0c\u636e\u8bf4\u4f69\u5e26\u540e\u6709\u795e\u79d8\u6548\u679c\uff0c\u80fd\u63d0\u9ad8\u81ea\u8eab\u7684\u80fd\u529b\u3002"},
            {"2", "\u94f6\u5934\u5708 ", "\u5934\u9970\u7269",
            "\u7eff\u677e\u77f3\u4e3a\u7a00\u4e16\u73cd\u5b9d\uff0c\u767e\u5e74\u96be\u5bfb\uff0c\u4e32\u8054\u6210\u4e32\u7684\u66f4\u662f\u96be\u5f97\u4e00\u89c1\uff0c\u6709\u9547\u9b42\u8f9f\u90aa\u7684\u4f5c\u7528\uff0c\u53ef\u4ee5\u6fc0\u53d1\u81ea\u5df1\u8eab\u4f53\u5185\u7684\u6f5c\u5728\u80fd\u91cf\u3002"},
            {"3", "\u77ed\u5200", "\u6b66\u5668 ",
            "\u6c5f\u6e56\u4fa0\u5ba2\u901a\u5e38\u6240\u4f69\u5e26\u7684\u5b9d\u5251\uff0c\u524a\u94c1\u5982\u6ce5\uff0c\u4ea7\u81ea\u9f99\u6cc9\uff0c\u7531\u6b64\u800c\u5f97\u540d\u3002"},
            {"4", "\u94f8\u94c1\u5b9d\u5251 ", "\u6b66\u5668",
            "\u7528\u7a00\u6709\u7684\u4e4c\u91d1\u6240\u94f8\u9020\u7684\u5251\uff0c\u5251\u8eab\u6f06\u9ed1\u5149\u4eae\uff0c\u950b\u5229\u5f02\u5e38\uff0c\u96be\u5f97\u4e00\u89c1\uff0c\u662f\u5b9d\u5251\u4e2d\u7684\u4e0a\u54c1\u3002"},
            {"5", "\u7384\u94c1\u5b9d\u5251 ", "\u6b66\u5668",
            "\u7384\u94c1\u4e43\u662f\u5929\u5916\u98de\u77f3\uff0c\u5760\u843d\u5165\u5730\u540e\u4e3a\u4eba\u6240\u5bfb\u83b7\uff0c\u767e\u5e74\u96be\u5bfb\u3002\u94f8\u6210\u5b9d\u5251\u5a01\u529b\u60ca\u4eba\uff0c\u4e14\u575a\u56fa\u5f02\u5e38\uff0c\u4f46\u81ea\u8eab\u91cd\u91cf\u6781\u5927\uff0c\u987b\u6b66\u529f\u9ad8\u5f3a\u7684\u4eba\u624d\u80fd\u8fd0\u7528\u81ea\u5982\u3002"},
            {"6", "\u516b\u5366\u5251", "\u6b66\u5668",
            "\u6218\u56fd\u4f20\u8bf4\u4e2d\u7684\u4e94\u628a\u540d\u5251\u4e4b\u4e00\uff0c\u4e3a\u8346\u8f72\u523a\u6740\u79e6\u738b\u800c\u4e13\u95e8\u5236\u4f5c\uff0c\u5251\u8eab\u77ed\u5c0f\uff0c\u4f46\u5a01\u529b\u60ca\u4eba\u3002\u6301\u6b64\u5251\u8005\u6709\u4e07\u592b\u4e0d\u5f53\u4e4b\u52c7\u3002"},
            {"7", "\u4e03\u661f\u5251 ", "\u6b66\u5668",
            "\u4e09\u56fd\u540d\u76f8\u8bf8\u845b\u4eae\u6240\u4f7f\u7528\u7684\u5b9d\u5251\uff0c\u5251\u8eab\u94f8\u6709\u5317\u6597\u4e03\u661f\uff0c\u6bcf\u6b21\u523a\u51fa\u98ce\u96f7\u9635\u9635\uff0c\u5a01\u529b\u4e0d\u540c\u51e1\u54cd\uff0c\u53ef\u6740\u7fa4\u654c\u4e8e\u987b\u81fe\u4e4b\u95f4\u3002"},
            {"8", "\u9e7f\u8d28\u76ae\u8884", "\u80f8\u7532",
            "\u4e00\u822c\u7684\u9632\u5177\u5546\u5e97\u51fa\u552e\u7684\u6700\u666e\u901a\u7684\u9632\u5177\uff0c\u9632\u5fa1\u529b\u666e\u901a\u3002"},
            {"9", "\u52c7\u8005\u76ae\u8884", "\u80f8\u7532",
            "\u7531\u94c1\u5320\u4e3a\u4eba\u4e13\u95e8\u5b9a\u5236\u7684\u76d4\u7532\uff0c\u80fd\u627f\u53d7\u8f83\u9ad8\u7684\u653b\u51fb\uff0c\u4f46\u7a7f\u7740\u7b28\u91cd\uff0c\u5f71\u54cd\u7075\u6d3b\u6027\uff0c\u5e76\u4e0d\u4e3a\u5927\u4f17\u6240\u559c\u6b22\u3002"},
            {"10", "\u9ec4\u91d1\u51ef\u7532", "\u80f8\u7532",
            "\u7531\u5bab\u5ef7\u5320\u4eba\u4e13\u95e8\u7814\u7a76\u7684\u6218\u6597\u7528\u76d4\u7532\uff0c\u9632\u5fa1\u529b\u9ad8\uff0c\u7a7f\u7740\u7075\u6d3b\uff0c\u662f\u4e13\u95e8\u4f9b\u519b\u961f\u7684\u5c06\u9886\u4f7f\u7528\u7684\u76d4\u7532\u3002"},
            {"11", "\u5723\u8863\u76d4\u7532", "\u80f8\u7532",
            "\u9632\u5fa1\u529b\u6781\u9ad8\uff0c\u636e\u4f20\u8bf4\u8fd8\u6709\u63d0\u5347\u4f7f\u7528\u4eba\u6218\u6597\u529b\u7684\u6548\u679c\uff0c\u662f\u74e6\u5c97\u519b\u5934\u9886\u7fdf\u8ba9\u66fe\u7ecf\u4f7f\u7528\u8fc7\u7684\u76d4\u7532\uff0c\u540e\u4e3a\u4eba\u6240\u76d7\uff0c\u4e0d\u660e\u53bb\u5411\u3002"},
            {"12", "\u6218\u795e\u76d4\u7532", "\u80f8\u7532",
            "\u5916\u8868\u666e\u901a\uff0c\u4f20\u8bf4\u4e3a\u5973\u5a32\u7528\u8865\u5929\u77f3\u4e3a\u4f0f\u7fb2\u5236\u4f5c\u7684\u76d4\u7532\uff0c\u7a7f\u6234\u540e\u6709\u8bb8\u591a\u795e\u79d8\u7684\u6548\u679c\uff0c\u5386\u4ee3\u5e1d\u738b\u90fd\u5728\u5bfb\u627e\uff0c\u4f46\u59cb\u7ec8\u6ca1\u6709\u4efb\u4f55\u7ebf\u7d22\u3002"},
            {"13", "\u91d1\u8272\u6212\u6307 ", "\u624b\u6307",
            "\u7528\u4e0a\u7b49\u7fe1\u7fe0\u6240\u52a0\u5de5\u6210\u7684\u6212\u6307\uff0c\u4f69\u5e26\u540e\u53ef\u4ee5\u589e\u52a0\u7cbe\u529b\u3002"},
            {"14", "\u84dd\u5b9d\u77f3\u6212\u6307 ", "\u624b\u6307",
            "\u65b0\u7586\u548c\u7530\u6240\u4ea7\u4e0a\u7b49\u767d\u7389\u52a0\u5de5\u800c\u6210\uff0c\u5341\u5206\u540d\u8d35\uff0c\u80fd\u63d0\u9ad8\u4f7f\u7528\u8005\u7684\u6c14\u8840\u503c\uff0c\u4f7f\u5176\u7cbe\u529b\u65fa\u76db\u3002"},
            {"15", "\u7fe1\u7fe0\u6212\u6307 ", "\u624b\u6307",
            "\u73cd\u8d35\u7684\u739b\u7459\u5236\u4f5c\u6212\u6307\uff0c\u636e\u8bf4\u6709\u5f88\u591a\u6548\u679c\uff0c\u80fd\u4f7f\u4eba\u7cbe\u795e\u632f\u594b\uff0c\u63d0\u9ad8\u653b\u51fb\u529b\u3002"}};
    /**
     * Rows are indexed by consumable id 0..7, matching the rows of itemStats. Column 0 is drawn as
     * the name; columns 1 and 2 fill the description.
     */
    static final String[][] consumableTable = {{"\u795e\u9f99\u82f9\u679c", "\u4f7f\u7528\u7269\u54c1",
            "\u4e16\u4e0a\u7f55\u89c1\u4e00\u79cd\u767e\u5e74\u6c34\u679c\uff0c\u80fd\u8fc5\u901f\u6062\u590d\u8840\u6c14\u3002"},
            {"\u73cd\u73e0\u7435\u7436", "\u4f7f\u7528\u7269\u54c1",
            "\u6b64\u79cd\u679c\u5b50,\u767e\u5e74\u624d\u7ed3\u4e00\u6b21\uff0c\u6062\u590d\u4eba\u4f53\u8840\u6c14\uff0c\u6548\u679c\u975e\u5e38\u663e\u8457,\u6bd4\u5927\u82f9\u679c\u66f4\u4f73\u3002"},
            {"\u91d1\u7389\u7c73", "\u4f7f\u7528\u7269\u54c1",
            "\u5927\u8865\u4e4b\u7269,\u529f\u6548\u662f\u666e\u901a\u7389\u7c73\u7684\u5343\u500d\uff0c\u6709\u8865\u8db3\u4eba\u4f53\u8840\u6c14\u4e4b\u529f\u6548\u3002"},
            {"\u725b\u6392", "\u4f7f\u7528\u7269\u54c1",
            "\u91c7\u7528\u9ad8\u8d85\u7684\u6280\u672f,\u505a\u51fa\u7684\u5f3a\u8eab\u5065\u4f53\u4e4b\u7269\u54c1"},
            {"\u82b1\u9732\u8349", "\u4f7f\u7528\u7269\u54c1",
            "\u56de\u590d\u4f53\u529b\uff0c\u4f7f\u4eba\u7cbe\u795e\u723d\uff0c\u53d1\u6325\u66f4\u5927\u7684\u5a01\u529b\u3002"},
            {"\u56db\u53f6\u8349", "\u4f7f\u7528\u7269\u54c1",
            "\u53ef\u4ee5\u8fc5\u901f\u6062\u590d\u4f53\u6c14\uff0c\u6548\u679c\u66f4\u597d\u3002"},
            {"\u5929\u738b\u8349", "\u4f7f\u7528\u7269\u54c1",
            "\u836f\u4e2d\u738b\u540e\uff0c\u662f\u767e\u5e74\u4e00\u5f97\u7684\u5b9d\u836f\u3002"},
            {"\u7ea2\u83b2\u8349", "\u4f7f\u7528\u7269\u54c1",
            "\u975e\u5e38\u73cd\u8d35\u7684\u836f\u8349,\u662f\u8349\u836f\u4e2d\u7684\u6781\u54c1,\u53ef\u4ee5\u8fc5\u901f\u6062\u590d\u9b54\u529b\u3002"}};
    /**
     * Equipment ids that rewardPlayer() can drop; each is stored in the bag as id + 1.
     */
    static final byte[] dropIds = {0, 1, 3, 4, 8, 9, 10, 13};
    /**
     * Consumable ids that rewardPlayer() can drop, likewise stored in itemInventory as id + 1.
     */
    static final byte[] consumableIds = {0, 1, 3, 4, 5};
    /**
     * Per equipment id: [kind 0-3 (equipSlots index), maxHp bonus, power bonus, defense bonus,
     * display-only value, price, required level]. applyItemEffect() uses columns 1 and 3 for kinds
     * 0, 2 and 3 and column 2 for kind 1; equipFromBag() compares column 6 with player.level.
     */
    static final int[][] equipStats = {{0, 3, 0, 20, 5, 10, 0}, {0, 10, 0, 20, 10, 30, 2}, {0, 20, 0, 20, 20, 80, 10},
            {1, 0, 10, 0, 0, 15, 0}, {1, 0, 20, 0, 0, 30, 1}, {1, 0, 40, 0, 0, 50, 5}, {1, 0, 60, 0, 0, 80, 10},
            {1, 0, 100, 0, 0, 120, 16}, {2, 5, 0, 20, 5, 10, 0}, {2, 15, 0, 35, 8, 20, 4}, {2, 30, 0, 40, 10, 40, 6},
            {2, 60, 0, 60, 20, 80, 12}, {2, 100, 0, 80, 40, 130, 30}, {3, 8, 0, 20, 0, 20, 0}, {3, 15, 0, 20, 10, 0, 7},
            {3, 30, 0, 20, 25, 0, 13}};
    /**
     * Per consumable id. Column 0 is the kind: 0 restores hp by column 1 and 1 restores mp by
     * column 4 (see applyConsumable()). Column 5 is the listed price.
     */
    static final int[][] itemStats = {{0, 20, 0, 0, 0, 10}, {0, 30, 0, 0, 0, 20}, {0, 60, 0, 0, 0, 30}, {0, 100, 0, 0, 0, 40},
            {1, 0, 0, 0, 20, 15}, {1, 0, 0, 0, 30, 20}, {1, 0, 0, 0, 60, 30}, {1, 0, 0, 0, 80, 35}};
    /**
     * Page to return to from pages 30 and 34; openItemMenu() stores here the page that is open
     * when it is called.
     */
    static byte savedPage;
    /**
     * Selects what paint(), handleInput() and run() do each frame; most transitions happen by
     * assigning it directly, and static storage keeps it shared by every caller.
     */
    static byte page;
    /**
     * Direction flags are set in pairs by handleInput() on page 6 and all cleared together by
     * keyReleased(); handleMoveKeys() reads the pairs every frame while the key stays held.
     */
    boolean upHeld;
    boolean downHeld;
    boolean leftHeld;
    boolean rightHeld;
    /**
     * While true keyPressed() discards every key. showLoading() sets it; showMap() and the end of
     * startGame() clear it.
     */
    boolean inputLocked;
    boolean fireHeld;
    boolean softKeyHeld;
    boolean keyHeld;
    /** Both fonts are the same. */
    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static final int fontHeight = font.getHeight();
    static final int titleFontHeight = titleFont.getHeight();
    public static boolean debugMode = false;
    private Thread thread;
    /**
     * Target frame time in milliseconds for run(): 20 during the logo and 60 once the menu loads.
     * A frame that finishes early sleeps for the rest.
     */
    public static long frameDelay;
    /**
     * The current resource pack. It is replaced as the game moves through the logo, menu, game
     * start and stage packs, and showMap() releases it and sets it to null once a map is up.
     */
    static ResourceArchive mainPak;
    /**
     * Fallback pack for loadScript() and loadTextTable() when mainPak lacks a file. startGame()
     * opens it; showMap() and resetState() drop it.
     */
    static ResourceArchive commonPak;
    static ResourceArchive commPak;
    /**
     * Set to 128 by the constructor; layout and camera limits use these values, while pages 40 and
     * 41 use getWidth() and a fixed 128x160 fill.
     */
    public static int screenWidth;
    public static int screenHeight;
    static Random random = new Random();
    /**
     * Eight border pieces loaded on logo frame 5. As drawPanel() places them, 0, 2, 5 and 7 are
     * corners, 1 and 6 the top and bottom edges, and 3 and 4 the left and right edges.
     */
    static Image[] dialogFrames;
    static Image backgroundImage;
    static Image daoImage;
    static Image logoImage;
    static Image titleImage;
    static Image menuImage;
    /**
     * Only entry 0 is loaded, by startGame(); fireShot() gives it to every shot it creates.
     */
    static Image[] effectImages;
    static Image boxImage;
    static Image boxIndexImage;
    static Image armImage;
    static Image equipImage;
    /**
     * Images /p0.png and /p1.png from loadCommImages(), used by drawWindow() for the role-menu
     * windows and set to null when those windows close.
     */
    static Image[] panelImages;
    static Image iconImage;
    static byte stage = 1;
    public byte subState = 0;
    /**
     * Indexed [column][row]. A base tile value above 0 is walkable and drawn from the tileset at
     * its absolute value minus 1; 0 draws nothing.
     */
    byte[][] tileMap;
    /**
     * Second layer, also [column][row]. Negative values block walking; absolute values
     * 1..tileImageCount - 1 are drawn as overlay tiles; values above tileImageCount spawn actors
     * in showMap() when spawnMarkers is set.
     */
    byte[][] collisionMap;
    /**
     * Raw bytes of /spr.spr; the first two bytes are a big-endian count of sprite table entries.
     */
    public static byte[] sprData;
    public static byte spriteLimit = 28;
    Image mapImage;
    /**
     * Kept across maps: loadMap() resets it and puts it back into actors[0], and only
     * resetState(true) drops it.
     */
    static Sprite player;
    /**
     * Number of used entries in actors. Spawning appends at this index, and the clearing methods
     * null the used entries and set it back to 0.
     */
    static int actorCount;
    /**
     * High-water mark of effects. Finished shots become null slots that addEffect() reuses, so
     * entries below this count may be null.
     */
    static int effectCount;
    static Sprite[] actors = new Sprite[100];
    static ParticleEffect[] effects = new ParticleEffect[100];
    byte layerCount = 2;
    /**
     * Map scroll offset in pixels, 0 or negative: map x is -cameraX at the screen's left edge.
     * moveCamera() keeps it between screenWidth - mapColumns * tileWidth and 0.
     */
    int cameraX;
    int cameraY;
    int mapColumns;
    int mapRows;
    int tileWidth;
    int tileHeight;
    /**
     * Name-keyed image cache used by getCachedImage() and emptied by clearActorCache().
     */
    static byte imageCount;
    static byte imageCapacity = 20;
    static String[] imageKeys = new String[imageCapacity];
    static Image[] imageCache = new Image[imageCapacity];
    /**
     * index of the actor last touched in canActorMove(). playerAction() resets it to -1, as does
     * the map-edge check when the mover's index is 0.
     */
    int hitActorIndex;
    int hitSide;
    /**
     * Result flags of the last canActorMove() call; every call resets both to false at its start.
     */
    boolean blockedByTile;
    boolean touchedPlayer;
    /**
     * Read cursor into the map bytes while loadMap() parses them.
     */
    int readPos;
    /**
     * Tile index the player stood on after its last move. An exit fires only when the current tile
     * differs from it.
     */
    int lastTile;
    String mapPath;
    /**
     * Passed as the second Sprite constructor argument for each spawned actor; loadMap() restarts
     * it at 0.
     */
    int spawnCounter;
    int menuSpacing = 6;
    boolean mapLoaded = true;
    /**
     * Frame counter incremented by run() before each repaint. Pages reset it to 0 to time
     * themselves (logo, result boxes, save box), and drawing uses frame / 2 % 2 for one-pixel
     * blinking.
     */
    static int frame;
    /**
     * Shared by the main menu (0..4) and the pause menu (0..2); each page resets or wraps it
     * within its own range.
     */
    int menuIndex = 0;
    static String[] textLines;
    /**
     * Four text lines plus 26 pixels. In the item boxes drawTextBox() scrolls the description
     * inside the part below the 26-pixel header.
     */
    static final int textBoxHeight = fontHeight * 4 + 26;
    /**
     * Size of the centred box on the current dialog page; every opener sets both before switching
     * the page.
     */
    static int boxWidth;
    static int boxHeight;
    /**
     * Progress counter behind the loading bar on page 9. executeCommand() increments it for most
     * commands, and gotoLabel() and openPack() set it.
     */
    public int scriptLine;
    /**
     * Denominator of the loading bar: the command count of the last loaded script, or 10 inside
     * startGame() before the first script loads.
     */
    public int scriptLength;
    public boolean needsReload;
    /**
     * One-key buffer: keyPressed() sets it along with keyCode, handleInput() consumes it once per
     * frame, and keyReleased() clears it.
     */
    public boolean keyPending;
    public int keyCode;
    /**
     * Valid only while paint() runs; paint() sets it first and sets it to null at the end, so the
     * draw helpers are only usable from paint().
     */
    public static Graphics graphics;
    /**
     * Top-left offsets of the seven boxes in the equipment window: entries 0..3 are the worn slots
     * in equipSlots, and 4..6 show the three bag cells in extraSlots.
     */
    public int[] slotX = {55, 24, 57, 80, 32, 53, 74};
    public int[] slotY = {18, 48, 70, 48, 92, 92, 92};
    /**
     * Position of the slot name label in the equipment window, relative to the window.
     */
    public int labelX = 50;
    public int labelY = 50;
    public static final byte[][] slotTable = {
            {0, 1, 2, 5, 6, 7, 10, 13, 14}, {2, 3, 4, 7, 8, 9, 11, 12, 14, 15, 16}};
    public static final byte[] slotIndices = {0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * Four worn slots indexed by the equipStats kind 0..3; each holds an equipment id + 1, or 0
     * when empty.
     */
    public static byte[] equipSlots;
    /**
     * Three-cell window onto equipInventory starting at invScroll, refreshed by loadEquipSlots().
     */
    public static byte[] extraSlots;
    /**
     * 36-cell equipment bag holding ids + 1; 0 is an empty cell.
     */
    public static byte[] equipInventory;
    /**
     * Nine-cell (3x3) window onto itemInventory starting at cell itemScroll * 3, refreshed by
     * loadItemSlots().
     */
    public static byte[] slotItems;
    /**
     * 36-cell consumable bag holding consumable ids + 1; 0 is an empty cell.
     */
    public static byte[] itemInventory;
    public static int equipScroll;
    /**
     * 0..3 selects a worn slot; any value of 4 or more puts the cursor in the bag row, where
     * invCursor picks the cell.
     */
    public static int equipCursor;
    /**
     * Absolute bag index 0..35; the visible cell is invCursor - invScroll, which the scrolling
     * keys keep within 0..2.
     */
    public static int invCursor;
    public static int invScroll;
    /**
     * itemScroll is the first visible row of the 3x3 grid and itemCursor the absolute cell; the
     * visible cell is itemCursor - itemScroll * 3.
     */
    public static int itemScroll;
    public static int itemCursor;
    /**
     * 0 selects the first button of an item box (use or unequip) and 1 the cancel button.
     */
    public static int actionCursor;
    /**
     * While true startGame() recreates the inventories, and a new game also deletes the save; the
     * main menu sets it before starting a new game.
     */
    public boolean needsInit = true;
    /**
     * Vertical text offset in drawTextBox(): on page 3 it falls by 2 until the text fits, and
     * elsewhere it moves by scrollStep every second frame. openItemMenu() and the story menu reset
     * it to 0.
     */
    public int textScroll = 0;
    public int scrollStep = -4;
    /**
     * Handshake between run() and paint(): run() spins until paint(), showNotify() or hideNotify()
     * sets it to 1, then clears it for the next frame.
     */
    public static int frameReady = 0;
    /**
     * run() only does a frame of work while this is true; otherwise its loop keeps spinning
     * without updating or painting.
     */
    boolean active = true;
    /**
     * True when the ROLE store held a record at the last checkRecordStore(); the main menu's
     * continue item works only then.
     */
    boolean hasRecord = false;
    /**
     * Tile count of the tileset: 50 for /4.png, otherwise computed from the image. Overlay values
     * at or above it are not drawn, and values above it are spawn markers.
     */
    public int tileImageCount;
    /**
     * Interpreter state: 3 runs one command per frame, 4 is set while a text page waits for a key,
     * and 5 means no script is running, which lets exits fire.
     */
    public static int mode;
    /**
     * Non-blank lines of the current script, at most 100; commandIndex is the next one
     * runScriptStep() runs.
     */
    private static String[] commands = new String[100];
    private static int commandCount;
    private static int commandIndex;
    /**
     * Up to 50 named script variables. addVariable() appends without checking for an existing
     * name.
     */
    private static Variable[] variables = new Variable[50];
    private static int variableAppend;
    private static int variableCount;
    private boolean initialized = true;
    /**
     * Parallel arrays from the map file: exitTiles[i] is a tile index row * mapColumns + column,
     * and exitNames[i] the script file loaded when the player enters it.
     */
    String[] exitNames;
    int[] exitTiles;
    static byte spare = 0;
    /**
     * First Sprite constructor argument when loadGameState() has to create the player; saved and
     * loaded with the game, as is playerGroup.
     */
    static int playerClass;
    static byte playerGroup = 0;
    /**
     * Wrapped lines of the page 12 text screen, drawn centred vertically.
     */
    String[] dialogLines;
    boolean dialogCloseable;
    /**
     * Set by script command 'D' and cleared by showLoading(); while true showMap() spawns actors
     * from marker values in collisionMap.
     */
    boolean spawnMarkers;
    int missionIndex = 0;
    /**
     * Saved player tile read by loadGameState(); showMap() walks the player there when restorePos
     * is set.
     */
    int saveX;
    int saveY;
    boolean restorePos;
    /**
     * Drawn at (84, 4) over the map; script command '2' sets it through showLoading().
     */
    String hudText = "";
    /**
     * Pack opened by the last '0' command. It is saved, and reopened for the role menu map image,
     * actor scripts, exits and the end script.
     */
    String packPath = "";
    /**
     * Script loaded by the last '1' command or chosen by an exit tile; saved so that a loaded game
     * restarts it.
     */
    String scriptFile = "";
    long frameStart;
    long frameTime;
    public static DirectGraphics directGraphics;
    /**
     * Button labels of the item boxes: drawTextBox() draws entry 0 for bag items and consumables,
     * entry 1 for worn items, and entry 2 as the second button.
     */
    public static String[] battleItemMenu = {
            "使用",
            "卸下",
            "取消",
            "升级"
    };
    /**
     * Tileset image of the current map; openRoleMenu() reloads it from packPath after the item
     * window dropped mapImage.
     */
    public static String mapImageName;
    public static int selectedTab;
    /**
     * Frames spent on page 6 since the last shot, capped at 100; fireShot() resets it, and the
     * fire key needs it above 3.
     */
    public static int cooldown;

    /**
     * Creates one shot at the player's position carrying the player's power. run() later calls
     * checkHit() of each shot against every visible living actor with type above 0.
     */
    public void fireShot(int mode){

        cooldown = 0;	// 重置计数器
        addEffect(new ParticleEffect(effectImages[0], player.posX, player.posY, player.power, mode, 0));
    }

/**
 * Replaces the command list with the named script and starts it by setting mode 3. It returns
 * false without changing anything when the name is null or blank, or when the file is in neither
 * pack.
 */
private boolean loadScript(ResourceArchive archive, String fileName)
{
  if ((fileName == null) || (fileName.trim().length() <= 0)) {
    return false;
  }

  // A name missing from the given pack is looked up in commonPak instead; with no commonPak the
  // call fails.
  if (archive.indexOf(fileName) < 0)
  {
    if (commonPak == null) {
      return false;
    }
    archive = commonPak;
  }
  // The appended '\r' ends the last line, so it is stored even when the file does not end with a
  // line break.
  String str = new StringBuffer().append(archive.getString(fileName)).append('\r').toString();

  int k = 0;

  // Clearing also resets commandIndex to 0, so runScriptStep() starts the new script at its first
  // command.
  clearCommands();

  // one script command per '\r'-terminated line
  for (int m = 0; m < str.length(); m++)
  {
    // With the text "3 /a.m\r\n\r\n7" plus the appended '\r', the slices are "3 /a.m", "\r\n" and
    // "\r\n7"; after trim() they give two commands, "3 /a.m" and "7", and the blank one is
    // dropped.
    if (str.charAt(m) == '\r')
    {
      String line = new String(str.substring(k, m).trim());
      // k stays on the '\r' just found; trim() removes it, and a following '\n' from "\r\n" line
      // ends, from the next slice. Blank lines are dropped, so command indexes do not match file
      // line numbers.
      k = m;
      if (line.length() > 0)
      {
        // At most commands.length (100) command lines fit in one script.
        commands[(commandCount++)] = line;
      }
    }
  }
  // The loading bar on page 9 measures progress against this count.
  scriptLength = commandCount;
  setMode((byte)3);
  return true;
}

  /**
   * Draws a bordered box with scrolling text. Page 3 scrolls a full-screen text up by 2 pixels a
   * frame until its last line fits; other pages scroll an item description below a 26-pixel header
   * and, on pages 18 and 21, add the item icon, name and two buttons. The color is restored at the
   * end, but the clip is left as the last drawing set it.
   */
  public void drawTextBox(String[] lines, int x, int y, int width, int height)
  {
    drawPanel(dialogFrames, x, y, width, height);
    int savedColor = graphics.getColor();
    graphics.setColor(14211288);
    if (page == 3)
    {
      graphics.setClip(x, y + 5, width, height - 10);
      // A step that makes the text fit is undone at once, so scrolling stops one step short: with
      // 12-pixel lines, 20 lines and a 128-pixel screen, textScroll halts at -120.
      if (10 + fontHeight * lines.length > screenHeight - textScroll)
      {
        textScroll -= 2;
        if (10 + fontHeight * lines.length <= screenHeight - textScroll)
        {
          textScroll += 2;
        }
      }
      for (int i = 0; i < lines.length; i++)
      {
        graphics.drawString(lines[i], x + 4, y + textScroll + 5 + i * fontHeight, 20);
      }
    }
    else
    {
      // Text starts at the bottom of the text area (y + textBoxHeight + textScroll) and rises by
      // -scrollStep pixels every second frame; with scrollStep -4 that is 4 pixels.
      graphics.setClip(x + 2, y + 26, width - 4, textBoxHeight - 26);
      if (frame % 2 == 0) // 隔帧滚动
      {
        textScroll += scrollStep;

        // A text shorter than the area stops once it has risen the area's own height; a longer
        // text stops after rising its full height. The step that passes the limit is undone, so
        // the text holds there.
        if (textLines.length * fontHeight <= textBoxHeight - 26)
        {
          if (textScroll < -(textBoxHeight - 26)) {
            textScroll -= scrollStep;
          }
        }
        else if (textScroll < -textLines.length * fontHeight) {
          textScroll -= scrollStep;
        }
      }
      for (int i = 0; i < lines.length; i++)
      {
        graphics.drawString(lines[i], x + 5, y + textBoxHeight + textScroll + i * fontHeight, 20);
      }
    }

    // Clip to the 16x16 icon cell at (x + 8, y + 4); the whole icon sheet is drawn shifted so that
    // only the item's icon falls inside the clip.
    graphics.setClip(x + 8, y + 4, 16, 16);
    switch (page)
    {
      case 18:
      {
        // Icons are 16x16 in rows of sheet width / 16. Item i sits at column i % perRow, row i /
        // perRow: with a 64-pixel sheet, item 5 is at column 1, row 1, so the sheet is drawn 16
        // pixels left and 16 up.
        int iconsPerRow = equipImage.getWidth() / 16;
        int itemIndex;
        // The worn item for slot cursors 0..3, else the visible bag cell; stored ids are one above
        // table rows, hence the - 1.
        if (equipCursor < 4) {
          itemIndex = equipSlots[equipCursor] - 1;
        } else {
          itemIndex = extraSlots[(invCursor - invScroll)] - 1;
        }
        graphics.drawImage(equipImage, x + 8 - itemIndex % iconsPerRow * 16, y + 4 - itemIndex / iconsPerRow * 16, 20);
        graphics.setClip(x, y, width, height);
        graphics.setColor(16776960);
        graphics.drawString(itemTable[itemIndex][1], x + 8 + 16 + 10, y + 4, 20);
        // equipped items offer "unequip", bag items offer "use"
        int label = 1;
        if (equipCursor >= 4) {
          label = 0;
        }
        // Two buttons: the first at x + 8 and the second width - 56 pixels to its right. The
        // selected one shifts by a pixel every two frames.
        for (int i = 0; i < 2; i++)
        {
          int shake = 0;
          if (actionCursor == i)
          {
            shake = frame / 2 % 2;
          }
          int buttonX = x + 8 + i * (width - 40 - 16) + shake;
          int buttonY = y + height - 20 - 8;
          if (i == 1)
          {
            label = 2;
          }
          graphics.setClip(buttonX, buttonY, 40, 20);
          graphics.setColor(16711680);
          graphics.drawString(battleItemMenu[label], buttonX, buttonY, 20);
        }
        break;
      }
      case 21:
      {
        int iconsPerRow = armImage.getWidth() / 16;
        // The consumable in the visible 3x3 cell under itemCursor.
        int itemIndex = slotItems[(itemCursor - itemScroll * 3)] - 1;
        graphics.drawImage(armImage, x + 8 - itemIndex % iconsPerRow * 16, y + 4 - itemIndex / iconsPerRow * 16, 20);
        graphics.setClip(x, y, width, height);
        graphics.setColor(16776960);
        graphics.drawString(consumableTable[itemIndex][0], x + 8 + 16 + 10, y + 4, 20);
        for (int i = 0; i < 2; i++)
        {
          int shake = 0;
          if (actionCursor == i)
          {
            shake = frame / 2 % 2;
          }
          int buttonX = x + 8 + i * (width - 40 - 16) + shake;
          int buttonY = y + height - 20 - 8;
          int label = 0;
          if (i == 1)
          {
            label = 2;
          }
          graphics.setClip(buttonX, buttonY, 40, 20);
          graphics.setColor(16711680);
          graphics.drawString(battleItemMenu[label], buttonX, buttonY, 20);
        }
        break;
      }
      default:
        break;
    }
    graphics.setColor(savedColor);
  }

  /**
   * Draws the text four times, one pixel off in each direction in shadowColor, then once in color
   * on top, giving a one-pixel outline. Anchor 20 is TOP | LEFT.
   */
  public static void drawOutlinedText(String str, int x, int y, int shadowColor, int color)
  {
    graphics.setColor(shadowColor);
    graphics.drawString(str,x-1,y, 20);
    graphics.drawString(str,x+1,y, 20);
    graphics.drawString(str, x, y - 1, 20);
    graphics.drawString(str,x,y+1, 20);
    graphics.setColor(color);


    graphics.drawString(str,x,y, 20);
  }

  /**
   * Splits text into lines for the small bold font, breaking at '\n' and where adding a character
   * makes the width reach pixelWidth. The character that overflows starts the next line but its
   * width is not counted there, because lineWidth restarts at 0.
   */
  public static String[] wrapText(String text, int pixelWidth)
  {
    int start = 0;
    int lineWidth = 0;
    Vector lines = new Vector();
    // The appended '\n' makes sure the last line is emitted; a text that already ends in '\n'
    // therefore ends with one empty line.
    String str = new StringBuffer().append(text).append('\n').toString();
    for (int i = 0; i < str.length(); i++)
    {
      lineWidth += font.charWidth(str.charAt(i));
      // Example with 6-pixel characters and pixelWidth 20: "abcdefg" reaches 24 at 'd', giving
      // "abc"; then 'e', 'f', 'g' sum to 18 and the final '\n' ends the line "defg".
      if ((lineWidth < pixelWidth) && (str.charAt(i) != '\n')) {
        continue;
      }
      lines.addElement(new String(str.substring(start, i)));
      start = i;
      if (str.charAt(i) == '\n')
      {
        start++;
      }
      lineWidth = 0;
    }
    String[] result = new String[lines.size()];
    for (int i = 0; i < lines.size(); i++)
    {
      result[i] = ((String)lines.elementAt(i));
    }
    return result;
  }

  /**
   * Fixes a 128x128 layout, opens /m.pak for the logo, starts on page 1 and then starts the game
   * thread, which begins running run() against the state set above.
   */
  public GameCanvas()
  {
    screenWidth = 128;
    screenHeight = 128;
    session = Session.getInstance();

    // Empty inventories exist before any save is loaded; extraSlots and slotItems are created
    // later by startGame().
    equipSlots = new byte[4];
    equipInventory = new byte[36];
    itemInventory = new byte[36];

    mainPak = new ResourceArchive("/m.pak");
    logoImage = mainPak.getImage("/logo.png");

    page = 1;

    for (int i = 0; i < actors.length; i++)
    {
     actors[i]=null;
    }
    for (int i = 0; i < effects.length; i++)
    {
     effects[i]=null;
    }

    // 20 ms frames during the logo; run() raises this to 60 when it loads the menu.
    frameDelay = 20L;
    thread = new Thread(this);
    thread.start();
  }

  /**
   * Sets frameReady, so a run() loop waiting for a paint can go on.
   */
  protected void showNotify()
  {
    frameReady = 1;

  }

  /**
   * Also releases all held key flags, so the player stops walking when the canvas is hidden.
   */
  protected void hideNotify()
  {
    frameReady = 1;
    keyReleased(keyCode);
  }

  /** Loads the sprite data and its name/path table from the main pack. */
  public void loadSprites()
  {
    sprData = mainPak.readBytes("/spr.spr");

    // The count is a big-endian 16-bit value: bytes 0x01 and 0x02 give 258.
    int spriteCount = sprData[0] << 8 |sprData[1] & 0xFF;
    sprNames = new String[spriteCount];
    sprPaths = new String[spriteCount];
    loadTextTable("/spr.sps", spriteCount, sprNames, sprPaths);
  }

  // entries are '|'-separated and alternate between the two arrays
  private void loadTextTable(String fileName, int entryCount, String[] keyArray, String[] valueArray)
  {
    String str = null;
    if (mainPak != null) {
      str = mainPak.getString(fileName);
    }
    if (str == null)
    {
      str = commonPak.getString(fileName);
    }
    int entry = 0;
    int start = 0;
    // Only text followed by a '|' is stored; a trailing part without one is ignored. "a|b|c|d|"
    // gives keyArray {a, c} and valueArray {b, d}.
    for (int i = 0; i < str.length(); i++)
    {
      if (str.charAt(i) == '|')
      {
        if (entry % 2 == 0)
        {
          keyArray[(entry / 2)] = new String(str.substring(start, i));
        }
        else
        {
          valueArray[(entry / 2)] = new String(str.substring(start, i));
        }
        entry++;
        start = i + 1;
      }
    }
  }

  /**
   * Switches to the main menu: drops the logo, loads the title and arrow images from /ma.pak,
   * refreshes hasRecord, and releases the pack once the images are read.
   */
  public void loadMenu()
  {
    frame = 0;
    logoImage = null;
    mainPak = new ResourceArchive("/ma.pak");
    titleImage = mainPak.getImage("/m.png");
    menuImage = mainPak.getImage("/menu.png");

    checkRecordStore();

    menuIndex = 0;

    mainPak.release();
    page = 2;
  }

  /**
   * Opening with create set to true makes an empty ROLE store if there is none, so a first run
   * reports no record. Any exception leaves hasRecord as it was.
   */
  public void checkRecordStore(){

    try{

      RecordStore store = RecordStore.openRecordStore("ROLE", true);
      if (store.getNumRecords() > 0){
        hasRecord = true;
        System.out.println("haveRecord");
      }else{
        hasRecord = false;
        System.out.println("NORecord");
      }
      store.closeRecordStore();
    }
    catch (Exception e){}

  }

  /**
   * Return the index of a script-VM variable by name, or -1 if not found.
   */
  public final int findVariableIndex(String varName)
  {
    // Names compare case-insensitively; when addVariable() has added a name twice, the first match
    // wins.
    for(int i=0;i<variableCount;i++){
      if(variables[i].name.toLowerCase().compareTo(varName.toLowerCase()) == 0){
        return i;
      }
    }

    return -1;
  }

  /**
   * Evaluate a script-VM comparison such as "X>5" or "X=COIN".
   * Operators: '<', '=', '>', '!' (not equal), ']' (>=) and '[' (<=).
   * The right side is a variable name or a number. Returns false if no operator is found.
   */
  public final boolean evalCondition(String expr)
  {
    // Every operator is a single character, and the earliest entry in this list that occurs
    // anywhere in expr is used; "HP]10" means HP >= 10.
    String[] operators = { "<", "=", ">","!","]","[" };
    int opIndex = 0;
    int opPos = -1;
    for (int i = 0; i < operators.length; i++) {
      opPos = expr.indexOf(operators[i]);
      if (opPos >= 0) {
        opIndex = i;
        break;
      }
    }
    if (opPos == -1){
      return false;
    }
    // The left side is read as a variable; an unknown name gives -1.
    int leftValue = getVariableValue(expr.substring(0, opPos));
    String rightText = expr.substring(opPos + 1, expr.length());
    int rightValue = getVariableValue(rightText);
    // When no variable matches, -1 comes back and the text is parsed as a decimal number, so "X>5"
    // compares X with 5.
    if (rightValue == -1)
    {
      rightValue = parseInt(rightText);
    }


    switch (opIndex)
    {
      case 0:
        return leftValue < rightValue;
      case 1:
        return leftValue == rightValue;
      case 2:
        return leftValue > rightValue;
      case 3:
        return leftValue != rightValue;
      case 4:
        return leftValue >= rightValue;
      case 5:
        return leftValue <= rightValue;
    }
    return true;
  }

  /**
   * Evaluate a script-VM condition that may contain one && (AND) or || (OR) operator.
   * Delegates to evalCondition() for each side of the operator.
   */
  public final boolean evalLogicalCondition(String expr)
  {
    // Only the first of && and || that is found is split on; each side then goes to
    // evalCondition().
    String[] operators = { "&&", "||" };
    int opPos = -1;
    int opIndex = -1;
    for (int i = 0; i < operators.length; i++)
    {
      opPos = expr.indexOf(operators[i]);
      if (opPos >= 0)
      {
        opIndex = i;
        break;
      }
    }

    if (opIndex >= 0)
    {
      // opPos - 1 also drops the character just before the operator, which suits the spaced form:
      // "A>1 && B<2" gives left "A>1" and right "B<2".
      String left = expr.substring(0, opPos - 1).trim();
      String right = expr.substring(opPos + 2, expr.length()).trim();
      if (opIndex == 0)
      {
        return (evalCondition(left)) && (evalCondition(right));
      }
      return (evalCondition(left)) || (evalCondition(right));
    }
    return evalCondition(expr);
  }


  /**
   * Maps the diagonal names u_l, u_r, d_l and d_r to 5, 6, 7 and 8, the same codes
   * handleMoveKeys() passes to playerAction(); any other name gives 7.
   */
  public int directionCode(String animName)
  {

    int direction = 7;

    if (animName.compareTo("u_l") == 0)
    {
      direction = 5;
    } else if (animName.compareTo("u_r") == 0)
    {
      direction = 6;
    } else if (animName.compareTo("d_l") == 0)
    {
      direction = 7;
    } else if (animName.compareTo("d_r") == 0)
    {
      direction = 8;
    }
     return direction;
  }

  /**
   * Look up the current value of a script-VM variable by name (case-insensitive).
   * Returns the int value if found, -1 if not found.
   */
  public final int getVariableValue(String varName)
  {
    for (int i = 0; i < variableCount; i++) {
      if (variables[i].name.toLowerCase().compareTo(varName.toLowerCase()) == 0)
      {
        return variables[i].value;
      }
    }
    return -1;
  }

  /**
   * Parse a string to int.
   */
  public static int parseInt(String text)
  {
    // Integer.valueOf throws NumberFormatException for text that is not a decimal integer; the
    // result is unboxed to int.
    return Integer.valueOf(text);
  }

  /**
   * Extract the Nth comma-separated argument of a script command.
   * The first character (the command code) is skipped.
   * Returns null if the command has no arguments.
   * @param cmd    Script command string
   * @param index  Argument index (1-based)
   */
  public final String getArgument(String cmd, int index)
  {
    // For "4 3,u_l,5,6,a.s,go" the text after the code is "3,u_l,5,6,a.s,go" and index 2 is "u_l".
    // Single arguments are not trimmed, so "x, y" gives " y" for index 2.
    String str = new String(cmd.substring(1, cmd.length()).trim());

    if (str.length() <= 0) {
      return null;
    }
    // The added ',' closes the last argument, so every argument ends at a delimiter.
    return substringField(new StringBuffer().append(str).append(",").toString(), index, ",");
  }

  /**
   * Check if the Nth argument of a command is the literal "true" (case-insensitive).
   */
  public final boolean isTrueArgument(String cmd, int index)
  {
    String str = getArgument(cmd, index).toLowerCase();
    if (str.compareTo("true") == 0)
    {
      return true;
    }
    return false;
  }

  /**
   * Get the Nth argument from a command string as an int.
   * If the argument text is a variable name, its value is returned.
   */
  public final int getIntArgument(String cmd, int index)
  {
    // Variable names win over numbers: an argument that names a variable returns that variable's
    // value.
    String arg = getArgument(cmd, index).trim();
    if (findVariableIndex(arg) >= 0)
    {
      return getVariableValue(arg);
    }

    return parseInt(arg);
  }

  /**
   * Extract the N-th delimiter-separated field from a string (used to parse command arguments).
   */
  public static String substringField(String text, int index, String delimiter)
  {
    // Example: substringField("a,bb,c,", 2, ",") is "bb", with start 2 and end 4.
    int start = indexOfField(text, index, delimiter);
    int end = endOfField(text, index, delimiter);
    return new String(text.substring(start, end));
  }

  /**
   * Start position of the N-th field: 0 for the first field, otherwise the position
   * after the (N-1)-th delimiter, or -1 if there are not enough delimiters.
   */
  public static int indexOfField(String text, int index, String delimiter)
  {

    if (index == 1)
    {
      return 0;
    }

    int from = 0;
    int field = 1;
    do
    {
      int k = text.indexOf(delimiter, from);
      if (k == -1)
      {
        return -1;
      }
      field++;
      from = k + delimiter.length();
    } while (field != index);
    return from;
  }

  /**
   * End position of the N-th field: the position of the N-th delimiter,
   * or the string length if there are fewer delimiters.
   */
  public static int endOfField(String text, int index, String delimiter)
  {

    // For "a,bb,c," and index 2 the second ',' is at position 4, so 4 is returned.
    int count = 0;
    int from = 0;
    for (; ; ) {
      int k = text.indexOf(delimiter, from);
      if (k == -1) {
        return text.length();
      }
      if (++count == index) {
        return k;
      }

      from = k + delimiter.length();
    }
  }

  /**
   * Called once per frame by run(), so a script advances one command per frame while mode is 3.
   * Running past the last command clears the list and sets mode 5.
   */
  public final void runScriptStep()
  {
    if (mode == 3)
    {
      if (commandIndex < commandCount)
      {
        // A '1' line loads another script, and loadScript() clears the list and sets commandIndex
        // to 0, so the index is not advanced here or the first line of the new script would be
        // skipped.
        if (commands[commandIndex].charAt(0) == '1')
        {
          executeCommand(commands[commandIndex]);
        }
        else
        {
          executeCommand(commands[commandIndex]);
          commandIndex += 1;
        }
      } else {
        // Mode 5 lets playerAction() take map exits.
        clearCommands();
        mode = 5;
      }
    }
  }

  /**
   * Execute one script line; the first character selects the command.
   */
  public final void executeCommand(String cmd)
  {
    // lines ending with ':' are jump labels
    if (cmd.charAt(cmd.length() - 1) == ':')
    {
      return;
    }
    System.out.println(new StringBuffer().append("CID:").append((int) cmd.charAt(0)).append("[").append(cmd)
            .append("]").toString());
    // Command codes: '0' opens a pack, '1' loads a script, '2' shows the loading screen, '3' loads
    // a map, '4' and '@' spawn actors, '5' and '6' set the facing of the player or an actor, '7'
    // shows the map, '8' moves the player to a tile, ':' assigns, ';' starts a conditional block,
    // '=' jumps, '>' ends the script, '?' declares a variable, 'A' to 'D' and 'F' set actor and
    // game flags, and 'G' returns to the main menu. '9', '<' and 'E' do nothing.
    switch (cmd.charAt(0))
    {
      case '0':
        // openPack() also switches to the loading page and sets scriptLine to 0.
        openPack(getArgument(cmd, 1));
        break;
      case '1':
        scriptFile = getArgument(cmd, 1);
        // Loads from mainPak, falling back to commonPak; the new script starts next frame because
        // runScriptStep() does not advance past a '1' command.
        loadScript(mainPak, scriptFile);
        break;
      case '2':
        showLoading(getArgument(cmd, 1));
        break;
      case '3':
        // Argument 1 is the map data file in mainPak and argument 2 its tileset image.
        loadMap(getArgument(cmd, 1), getArgument(cmd, 2));
        break;
      case '4':
        // Arguments: kind, facing name, tile column, tile row, script file and label.
        spawnActor(getIntArgument(cmd, 1), directionCode(getArgument(cmd, 2).toLowerCase()), getIntArgument(cmd, 3),
                getIntArgument(cmd, 4), getArgument(cmd, 5), getArgument(cmd, 6));
        break;
      case '5':
        player.setAnim(directionCode(getArgument(cmd, 1).toLowerCase()));
        break;
      case '6':
        // Sets animState directly instead of calling setAnim().
        findActorByIndex(getIntArgument(cmd, 1)).animState = (byte) directionCode(getArgument(cmd, 2).toLowerCase());
        break;
      case '7':
        showMap();
        break;
      case '8':
        walkTo(getIntArgument(cmd, 1), getIntArgument(cmd, 2));
        break;
      case '9':
      case '<':
      case 'E':
        break;
      case ':':
      {
        // assignment: ":name=value" or ":name=a op b"
        String[] operators = { "+", "-", "*", "/", "%" };
        // Drops the ':' so the text reads "name=value".
        cmd = cmd.substring(1, cmd.length());
        int target = findVariableIndex(substringField(cmd, 1, "=").trim());
        int eqPos = cmd.indexOf('=');
        int opPos = 0;
        int opIndex = -1;
        for (int i = 0; i < operators.length; i++)
        {
          opPos = cmd.indexOf(operators[i]);
          if (opPos >= 0)
          {
            opIndex = i;
            break;
          }
        }
        if (opIndex >= 0)
        {
          String left = cmd.substring(eqPos + 1, opPos).trim();
          String right = cmd.substring(opPos + 1, cmd.length()).trim();
          int leftValue = getVariableValue(left);
          // Each operand is a variable name or, when no variable matches, a decimal number.
          if (leftValue == -1)
          {
            leftValue = parseInt(left);
          }
          int rightValue = getVariableValue(right);
          if (rightValue == -1)
          {
            rightValue = parseInt(right);
          }
          int result = 0;
          switch (opIndex)
          {
            case 0:
              result = leftValue + rightValue;
              break;
            case 1:
              result = leftValue - rightValue;
              break;
            case 2:
              result = leftValue * rightValue;
              break;
            case 3:
              // Division or modulo by zero prints an error and stores 0, because result keeps its
              // starting value.
              if (rightValue != 0)
              {
                result = leftValue / rightValue;
                break;
              }
              System.out.println("cmd error!");
              break;
            case 4:
              if (rightValue != 0)
              {
                result = leftValue % rightValue;
                break;
              }
              System.out.println("cmd error!");
              break;
            default:
              break;
          }
          variables[target].value = result;
          break;
        }
        // No operator: copy another variable's value, or parse the text as a number.
        String source = cmd.substring(eqPos + 1, cmd.length()).trim();
        if (findVariableIndex(source) >= 0)
        {
          variables[target].value = getVariableValue(source);
          break;
        }
        variables[target].value = parseInt(source);
        break;
      }
      case ';':
        // skip to the next "<" line when the condition is false
        if (!evalLogicalCondition(getArgument(cmd, 1)))
        {
          // Advances commandIndex to the "<" line; runScriptStep() then steps past it, so
          // execution resumes after the block. Blocks do not nest: the first "<" ends the skip.
          // With no "<" after it, commandIndex reaches commandCount and the script ends.
          for (int i = commandIndex; i < commandCount && commands[i].compareTo("<") != 0; i++)
          {
            commandIndex++;
            scriptLine++;
          }
        }
        break;
      case '=':
        gotoLabel(getArgument(cmd, 1));
        break;
      case '>':
        // Ends the script at once; mode 5 stops runScriptStep() and allows exits.
        mode = 5;
        clearCommands();
        break;
      case '?':
        // Adds a new variable even if the name exists; lookups return the earliest one.
        addVariable(getArgument(cmd, 1), getIntArgument(cmd, 2));
        break;
      case '@':
        // Arguments: kind, facing name, pixel x, pixel y, and "false" to create the actor
        // inactive.
        spawnActorSimple(getIntArgument(cmd, 1), directionCode(getArgument(cmd, 2).toLowerCase()),
                getIntArgument(cmd, 3), getIntArgument(cmd, 4), getArgument(cmd, 5).toLowerCase());
        break;
      case 'A':
        // Argument 2 "true" makes the actor live; any other text marks it dead.
        findActorByName(getArgument(cmd, 1).toLowerCase()).dead = !isTrueArgument(cmd, 2);
        break;
      case 'B':
        findActorByName(getArgument(cmd, 1).toLowerCase()).tag = getIntArgument(cmd, 2);
        break;
      case 'C':
        // Shows page 12 and sets mode 4, pausing the script until a key on page 12 sets mode 3
        // again.
        showTextScreen(getArgument(cmd, 1), isTrueArgument(cmd, 2));
        break;
      case 'D':
        spawnMarkers = isTrueArgument(cmd, 1);
        break;
      case 'F':
        missionIndex = getIntArgument(cmd, 1);
        break;
      case 'G':
        // Drops the player and all map state, then returns to the main menu.
        resetState(true);
        loadMenu();
        break;
      default:
        System.out.println("run command");
        break;
    }
    // '=', '0' and '1' do not add to the loading bar; '=' and '0' set scriptLine themselves
    // through gotoLabel() and openPack().
    if (cmd.charAt(0) != '=' && cmd.charAt(0) != '0' && cmd.charAt(0) != '1')
    {
      scriptLine++;
    }
    // When the next command is '7', the bar jumps to full, so the loading screen ends complete
    // before showMap() switches to the map.
    if (commandIndex + 1 <= commandCount - 1 && commands[commandIndex + 1].charAt(0) == '7')
    {
      scriptLine = scriptLength - 1;
    }
  }

  public void setMode(byte newMode)
  {
    mode = newMode;
  }

  /**
   * Appends a new variable; at most 50 fit until clearVariables() starts over at slot 0.
   */
  public void addVariable(String name, int value)
  {
    Variable variable = new Variable();
    variable.name = name;
    variable.value = value;
    variables[(variableAppend++)] = variable;
    variableCount += 1;
  }

  /**
   * Same as getVariableValue() except that the name must match case exactly; -1 when it is
   * missing.
   */
  public int getExactVariableValue(String name)
  {
    for (int i = 0; i < variableCount; i++) {
      if (name.compareTo(variables[i].name) != 0) continue;
      return variables[i].value;
    }
    return -1;
  }

  /**
   * Drops all variables and allocates a fresh array, so the next addVariable() starts at slot 0.
   */
  public void clearVariables()
  {
    for (int i = 0; i < variableCount; i++)
      variables[i] = null;
    variableCount = 0;
    variableAppend = 0;
    variables = new Variable[50];
  }

  /**
   * With commandCount 0, runScriptStep() in mode 3 clears again and sets mode 5 on its next call.
   */
  public void clearCommands()
  {
    for (int i = 0; i < commandCount; i++)
      commands[i] = null;
    commandIndex = 0;
    commandCount = 0;
  }

  /**
   * Labels are lines "name:", matched case-insensitively. commandIndex is set to the label line
   * and runScriptStep() moves past it; an unknown label changes nothing, so execution continues
   * after the jump.
   */
  public final void gotoLabel(String label)
  {
    for (int i = 0; i < commandCount; i++)
    {
      if (commands[i].toLowerCase().compareTo(new StringBuffer().append(label.toLowerCase()).append(":").toString()) == 0)
      {
        commandIndex = i;
        // scriptLine jumps along with the index, so the loading bar follows the jump.
        scriptLine = i;
        break;
      }
    }
  }

  /**
   * Empties the actor list and the image cache. Only the array entries are cleared; the player
   * field keeps its object, and loadMap() puts it back.
   */
  public static void clearActorCache()
  {
    for (int i = 0; i < actorCount; i++)
    {
      actors[i] = null;
    }

    actorCount = 0;

    imageKeys = null;
    imageCache = null;
    System.gc();

    imageKeys = new String[imageCapacity];
    imageCache = new Image[imageCapacity];
    imageCount = 0;

  }

  /**
   * Returns the cached image for name, or reads it from archive into a new slot. A name missing
   * from the archive is still recorded, with a null image, so later calls return null without
   * reading again.
   */
  public static Image getCachedImage(ResourceArchive archive, String name)
  {
    int idx = -1;
    for (int i = 0; i < imageCount; i++) {
      if (name.compareTo(imageKeys[i]) != 0) continue;
      idx = i;
      break;
    }
    if (idx == -1)
    {
      int freeIndex = -1;
      for (int i = 0; i < imageCount; i++) {
        if (imageKeys[i] != "") continue;
        freeIndex = i;
      }
      int slotIndex = imageCount;
      if (freeIndex != -1) {
        slotIndex = freeIndex;
      }
      imageKeys[slotIndex] = name;
      if ((archive != null) && (archive.indexOf(name) >= 0)) {
        imageCache[slotIndex] = archive.getImage(name);
      }
      // A slot appended at the end raises imageCount; the arrays hold imageCapacity (20) names.
      if (freeIndex == -1)
      {
        imageCount += 1;
        return imageCache[(imageCount - 1)];
      }
      return imageCache[slotIndex];
    }
    return imageCache[idx];
  }

  /**
   * Drops actors, the image cache and the map image, then opens the stage pack and shows the
   * loading page (9) with scriptLine at 0.
   */
  public void openPack(String pakfile)
  {
    packPath = pakfile;
    clearActorCache();
    clearMapData();
    mainPak = new ResourceArchive(pakfile);
    page = 9;
    scriptLine = 0;
  }

  /**
   * Clears actors, effects and the previous map, loads the tileset image, puts the player back in
   * actors[0] and parses the map bytes; it always returns true.
   */
  public boolean loadMap(String mapFile, String imageName)
  {
    cameraY = 0;
    cameraX = 0;
    for (int i = 0; i < actorCount; i++)
    {
      actors[i] = null;
    }
    for (int i = 0; i < effectCount; i++)
    {
      effects[i] = null;
    }
    actorCount = 0;
    effectCount = 0;
    collisionMap = null;
    tileMap = null;
    clearActorCache();
    clearMapData();
    System.gc();
    spawnCounter = 0;
    mapImageName = imageName;
    loadMapImage(imageName);
    // The player object survives map changes; only resetState(true) drops it.
    if (player == null)
    {
      player = new Sprite(0, 0);
      player.controlled = 1;
    }
    player.reset();
    // The player is always actors[0]; canActorMove() uses that slot to set touchedPlayer.
    actors[actorCount++] = player;
    readPos = 0;
    byte[] data = mainPak.readBytes(mapFile);
    // Header bytes hold columns, rows, tile width and tile height, each one signed byte: a 40x30
    // map of 16-pixel tiles has header 40, 30, 16, 16.
    mapColumns = data[readPos++];
    mapRows = data[readPos++];
    tileWidth = data[readPos++];
    tileHeight = data[readPos++];
    tileMap = new byte[mapColumns][mapRows];
    collisionMap = new byte[mapColumns][mapRows];
    // Two bytes per cell, base tile then second layer, row by row from the top.
    for (int row = 0; row < mapRows; row++)
    {
      for (int col = 0; col < mapColumns; col++)
      {
        tileMap[col][row] = data[readPos++];
        collisionMap[col][row] = data[readPos++];
      }
    }
    // exits: tile code (2 bytes) followed by a length-prefixed script name
    byte exitCount = data[readPos++];
    exitNames = new String[exitCount];
    exitTiles = new int[exitCount];
    for (int i = 0; i < exitCount; i++)
    {
      // The exit's tile code is big-endian: bytes 0x01 and 0x2C give 300, the tile at row 300 /
      // mapColumns, column 300 % mapColumns. The name bytes are decoded with the platform's
      // default charset.
      int code = data[readPos++] << 8 | data[readPos++] & 0xff;
      byte nameLength = data[readPos++];
      exitTiles[i] = code;
      exitNames[i] = new String(data, readPos, nameLength);
      readPos += nameLength;
    }
    mapPath = imageName;
    // /4.png uses a fixed count of 50; for other images the count is tiles per row times tile
    // rows, so a 128x96 image of 16-pixel tiles holds 8 * 6 = 48.
    if (imageName.compareTo("/4.png") == 0)
    {
      tileImageCount = 50;
    }
    else
    {
      tileImageCount = mapImage.getWidth() / tileWidth * (mapImage.getHeight() / tileHeight);
    }
    return true;
  }

  /**
   * Frees the effects and the tileset image; tileMap and collisionMap stay as they are.
   */
  public void clearMapData()
  {
    for (int i = 0; i < effectCount; i++)
    {
      effects[i] = null;
    }
    effectCount = 0;
    mapImage = null;
    System.gc();
  }

  /**
   * Reads the tileset image from mainPak; drawMap() and loadMap() use mapImage afterwards.
   */
  public void loadMapImage(String imageName)
  {
    mapImage = mainPak.getImage(imageName);
    System.gc();
  }

  /**
   * Loads shared images and the sprite tables, then opens /co.pak as commonPak. A new game runs
   * /var.s to set up variables and then loads /start.s; a continued game restores the save and
   * reloads its pack and script.
   */
  public void startGame(boolean continuing)
  {
    // showLoading() switches to the loading page and locks input before the slow resource loading
    // below.
    showLoading("");
    scriptLength = 10;
    needsReload = false;
    textLines = null;

    mainPak = new ResourceArchive("/m.pak");

    backgroundImage = mainPak.getImage("/bgj.png");
    // Loaded from the application jar, not from a pack; a failure leaves iconImage null.
    try {
      iconImage = Image.createImage("/icon.png");
    } catch (Exception e) {
    }
    effectImages = new Image[1];
    effectImages[0] = mainPak.getImage("/mg0.png");

    loadSprites();

    // The image and sprite reads above come before release().
    mainPak.release();

    commonPak = new ResourceArchive("/co.pak");

    cameraY = 0;
    cameraX = 0;
    scriptLine = 0;
    // When needsInit is set the inventories are recreated; a new game also deletes the save first.
    if (needsInit )
    {
      if (!continuing)
        deleteRecordStore();
      equipSlots = new byte[4];
      equipInventory = new byte[36];
      itemInventory = new byte[36];
      extraSlots = new byte[3];
      slotItems = new byte[9];
      needsInit = false;
    }
    if (!continuing)
    {
      clearVariables();
      loadScript(commonPak, "/var.s");
      // Runs var.s to completion before start.s loads; the loop stops once runScriptStep()
      // finishes the script, because clearCommands() sets commandCount to 0.
      for (int i = 0; i < commandCount; i++)
        runScriptStep();
      loadScript(commonPak, "/start.s");
    } else {
      loadGameState();
      // The saved pack and script are reopened; restorePos, set by the caller, makes showMap()
      // walk the player back to the saved tile.
      openPack(packPath);
      loadScript(mainPak, scriptFile);
    }
    // Unlocks the input that showLoading() locked; showMap() unlocks it again once the map is
    // ready.
    inputLocked = false;
  }

  /**
   * Opening first makes sure the store exists before the delete, since deleteRecordStore() throws
   * for a missing store; all errors are ignored.
   */
  public void deleteRecordStore()
  {
    try
    {
      RecordStore.openRecordStore("ROLE", true).closeRecordStore();
      RecordStore.deleteRecordStore("ROLE");
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Sizes a one-line box to its message and switches page: kind -1 opens page 33, 0 opens page 13,
   * 2 opens page 30 and 4 opens page 32. Pages 33, 13 and 32 also restart frame to time their box;
   * any other kind changes nothing.
   */
  public void showStatusMessage(int kind)
  {
    if (kind == -1)
    {
      frame = 0;
      boxWidth = (font.stringWidth("任务完成！") + 18);
      boxHeight = (fontHeight + 20);
      page = 33;
    } else {
      if (kind == 0)
      {
        frame = 0;
        boxWidth = (font.stringWidth("战斗失败") + 18);
        boxHeight = (fontHeight + 20);
        page = 13;
      }
      else
      {
        if (kind == 2)
        {
          boxWidth = (font.stringWidth("等级不够！") + 18);
          boxHeight = (fontHeight + 20);
          page = 30;
        } else {
          if (kind == 4)
          {
            boxWidth = (font.stringWidth("正在保存数据...") + 18);
            boxHeight = (fontHeight + 20);
            frame = 0;
            page = 32;
          }
        }
      }
    }
  }

  /**
   * Turns the held flag pairs set on page 6 into one walk code per frame: up+left 5, up+right 6,
   * down+left 7 and down+right 8, tested in that order.
   */
  public void handleMoveKeys()
  {
    if ((upHeld) && ((leftHeld)))
    {
      playerAction(5);
      return;
    }

    if ((upHeld) && ((rightHeld)))
    {
      playerAction(6);
      return;
    }

    if ((downHeld) && ((leftHeld)))
    {
      playerAction(7);
      return;
    }

    if ((downHeld) && ((rightHeld)))
    {
      playerAction(8);
      return;
    }
  }

  /**
   * Always returns false. Within two tiles on both axes the actor turns to the diagonal facing
   * toward the player, then tries each direction in steps, reversing it when a tile blocks, and
   * switches to state 1 after touching the player.
   */
  public boolean updateActorAi(Sprite actor)
  {
      if (!actor.dead && actor.active)
      {
        // Distances are in whole tiles: 40 pixels apart with 16-pixel tiles counts as 2, still
        // close enough to turn.
        int dx = Math.abs(actor.posX - player.posX) / tileWidth;
        int dy = Math.abs(actor.posY - player.posY) / tileHeight;

        // turn towards the player when close
        if ((dx <= 2) && (dy <= 2))
        {
          if ((actor.posX > player.posX) && (actor.posY > player.posY))
          {
            actor.setAnim(5);
          }
          else if ((actor.posX > player.posX) && (actor.posY < player.posY))
          {
            actor.setAnim(7);
          }
          else if ((actor.posX < player.posX) && (actor.posY < player.posY))
          {
            actor.setAnim(8);
          }
          else if ((actor.posX < player.posX) && (actor.posY > player.posY))
          {
            actor.setAnim(6);
          }
        }

        boolean touched = false;
        byte savedAnim = actor.animState;

        // Each direction in steps is tried in turn; canActorMove() also sets touchedPlayer when
        // the step would overlap actors[0].
        for (int i = 0; i < actor.steps.length; i++)
        {
          actor.setFacing(actor.steps[i]);
          if (canActorMove(actor))
          {
            int animID = 1;

            if (blockedByTile)
            {
              switch (actor.animState)
              {
                case 1:
                  animID = 2;
                  break;
                case 2:
                  animID = 1;
                  break;
                case 3:
                  animID = 4;
                  break;
                case 4:
                  animID = 3;
                  break;
              }

              setActorFacing(actor, (byte)animID);
            }
            else
            {
              moveActorIfFree(actor);
            }

          }

          if (touchedPlayer)
          {
            touched = true;
          }
        }

        actor.setAnim(savedAnim);
        if (touched)
        {
          actor.setState((byte)1);
        }

        return false;
      }
      return false;

  }


  /**
   * Draws only the tiles overlapping the screen, base layer then overlay, cell by cell. Each tile
   * is cut from mapImage by clipping to the cell and drawing the whole sheet shifted; the shifts
   * use << 4, which is multiplying by 16.
   */
  public void drawMap()
  {
    int tilesPerRow = mapImage.getWidth() / tileWidth;

    graphics.setColor(0);

    // Visible range: with cameraX -40 and 16-pixel tiles, columns 2 up to (40 + 128) / 16 + 1 = 11
    // (exclusive) are drawn, the first starting 8 pixels left of the screen.
    int startCol = -cameraX / tileWidth;
    int endCol = (-cameraX + screenWidth) / tileWidth + 1;
    int startRow = -cameraY / tileHeight;
    int endRow = (-cameraY + screenHeight) / tileHeight + 1;

    int offsetX = -cameraX / tileWidth * tileWidth + cameraX;
    int offsetY = -cameraY / tileHeight * tileHeight + cameraY;

    //画tiles
    for (int col = startCol; col < endCol; col++)
    {
      if ((col < 0) || (col >= mapColumns))
      {
        continue;
      }

      int drawX = offsetX + (col - startCol << 4);

      for(int row = startRow; row < endRow; row++)
      {

        if ((row < 0) || (row >= mapRows))
        {
          continue;
        }

        int drawY = offsetY + (row - startRow << 4);

        //获取tile信息
        int tile = tileMap[col][row];

        // The sign does not change drawing: a negative value is drawn as its absolute value, and
        // the sign only matters to isWalkable().
        if(tile<0) tile*=-1;
        // Tile t (1-based) sits at column (t - 1) % perRow, row (t - 1) / perRow of the sheet; t =
        // 10 with 8 per row is column 1, row 1.
        int srcX = (tile - 1) % tilesPerRow << 4;
        int srcY = (tile - 1) / tilesPerRow << 4;

        //指定绘制区域
        graphics.setClip(drawX, drawY, tileWidth, tileHeight);

        if (tile != 0)
        {
          graphics.drawImage(mapImage, drawX - srcX, drawY - srcY, 20);
        }

        //绘制上层
        int overlay = collisionMap[col][row];
        if(overlay<0) overlay*=-1;

        int overlaySrcX = (overlay - 1) % tilesPerRow << 4;
        int overlaySrcY = (overlay - 1) / tilesPerRow << 4;

        // Overlay 0 is empty; values from tileImageCount on are not drawn, and those above it are
        // spawn markers for showMap().
        if ((overlay == 0) || (overlay > tileImageCount - 1))
        {
          continue;
        }

        graphics.drawImage(mapImage, drawX - overlaySrcX, drawY - overlaySrcY, 20);
      }
    }
  }

  /**
   * Game loop on the thread started by the constructor: each frame steps the script, handles the
   * pending key, runs updates for the logo and map pages, repaints, waits for paint() to finish
   * and sleeps out the rest of frameDelay.
   */
  public final void run()
  {
    while (running)
    {
      if (active)
      {
        frameStart = System.currentTimeMillis();

        frame++;

        runScriptStep();

        handleInput();

        switch (page)
        {
        case 1:
          // Logo timing: frame 5 loads the eight border images and releases /m.pak, and the first
          // frame after 20 loads the menu.
          if (frame == 5)
          {
            dialogFrames = new Image[8];
            int i = 0;
            try
            {
              // A failure stops loading at that piece; the remaining entries stay null.
              for (; i < dialogFrames.length; i++)
              {
                dialogFrames[i] = mainPak.getImage(new StringBuffer().append("/diaRect").append(i).append(".png").toString());
              }
            } catch (Exception e) {
            }
            mainPak.release();
            break;
          }
          if (frame <= 20)
          {
            break;
          }
          frameDelay = 60L;
          loadMenu();
          break;

        case 6:
          handleMoveKeys();
          // Map update: every shot is tested against each visible, living actor with type above 0,
          // types 5..10 run their movement on even frames, and every visible living actor gets a
          // melee check.
          for (int i = 0; i < actorCount; i++)
          {
            Sprite actor = actors[i];

            if ((!actor.dead) && (isActorVisible(actor)))
            {
              if (actor.type > 0)
              {
                for (int ti = 0; ti < effectCount; ti++)
                {
                  if (effects[ti] != null)
                  {
                    effects[ti].checkHit(actor);
                  }
                }

              }

              if ((actor.type >= 5) && (actor.type <= 10) && (frame % 2 == 0))
              {
                updateActorAi(actor);
              }

              checkActorHit(actor);
            }
          }

          cooldown++;

          if (cooldown > 100) {
            cooldown = 100;
          }

          break;
        default:
          break;
        }
        repaint();

        // Spins with Thread.yield() until paint(), showNotify() or hideNotify() sets frameReady.
        while (frameReady == 0)
        {
          Thread.yield();
        }
        frameReady = 0;

        // A frame that took 25 ms with frameDelay 60 sleeps 35 ms; frames at or over frameDelay do
        // not sleep.
        frameTime = (System.currentTimeMillis() - frameStart);
        try {

          if (frameTime < frameDelay)
            Thread.sleep(frameDelay - frameTime);
        } catch (Exception e) {
        }
      }
    }
    iApp.exit();
  }

  /**
   * Reads record 1 of ROLE in the same order saveGameState() writes it. Any exception prints a
   * message and leaves the fields read so far in place.
   */
  public void loadGameState()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("ROLE", true);
      if (store.getNumRecords() > 0)
      {
        ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
        DataInputStream in= new DataInputStream(bytes);

        // Saved variables replace the current ones rather than being merged.
        clearVariables();

        int count = in.readInt();
        for (int i = 0; i < count; i++)
        {
          this.addVariable(in.readUTF(), in.readInt());
        }

        packPath = in.readUTF();
        scriptFile = in.readUTF();
        missionIndex = in.readInt();
        playerClass = in.readInt();
        playerGroup = in.readByte();
        saveX = in.readInt();
        saveY = in.readInt();

        // An existing player object is reused, so playerClass only applies when no player exists
        // yet.
        if (player == null)
        {
          player = new Sprite(playerClass, 0);
          player.controlled = 1;
        }
        player.gold = in.readInt();
        player.level = in.readInt();
        player.experience = in.readInt();
        player.nextLevelExp = in.readInt();
        player.hp = in.readInt();
        player.maxHp = in.readInt();
        player.stamina = in.readInt();
        player.maxStamina = in.readInt();
        player.power = in.readInt();
        player.defense = in.readInt();
        int length = in.readInt();
        // Each array was written with its length first; saveGameState() writes lengths 4, 36 and
        // 36, matching these arrays.
        for (int i = 0; i < length; i++)
        {
          equipSlots[i] = in.readByte();
        }
        length = in.readInt();
        for (int i = 0; i < length; i++)
        {
          equipInventory[i] = in.readByte();
        }

        length = in.readInt();
        for (int i = 0; i < length; i++)
        {
          itemInventory[i] = in.readByte();
        }

        in.close();
        bytes.close();
      }

      store.closeRecordStore();
    } catch (Exception x) {
      System.out.println( "Can't load Role RMS" );
    }
  }

  /**
   * Serialize the current game state (variables, scene, player and inventories) into
   * the "ROLE" record store (record index 1).
   */
  public void saveGameState()
  {
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore("ROLE", true);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      out.writeInt(variableCount);
      for (int i = 0; i < variableCount; i++)
      {
        out.writeUTF(variables[i].name);
        out.writeInt(variables[i].value);
      }
      out.writeUTF(packPath);
      out.writeUTF(scriptFile);

      out.writeInt(missionIndex);
      out.writeInt(playerClass);
      out.writeByte(playerGroup);

      // Position is stored in whole tiles with the remainder dropped: posX 100 with 16-pixel tiles
      // is saved as 6.
      out.writeInt(player.posX / tileWidth);
      out.writeInt(player.posY / tileHeight);
      out.writeInt(player.gold);
      out.writeInt(player.level);
      out.writeInt(player.experience);
      out.writeInt(player.nextLevelExp);
      out.writeInt(player.hp);
      out.writeInt(player.maxHp);
      out.writeInt(player.stamina);
      out.writeInt(player.maxStamina);
      out.writeInt(player.power);
      out.writeInt(player.defense);
      out.writeInt(equipSlots.length);
      for (int i = 0; i < equipSlots.length; i++)
      {
        out.writeByte(equipSlots[i]);
      }
      out.writeInt(equipInventory.length);
      for (int i = 0; i < equipInventory.length; i++)
      {
        out.writeByte(equipInventory[i]);
      }
      out.writeInt(itemInventory.length);
      for (int i = 0; i < itemInventory.length; i++)
      {
        out.writeByte(itemInventory[i]);
      }
      byte[] record = bytes.toByteArray();
      // The first save adds record 1; later saves overwrite it.
      if (store.getNumRecords() > 0)
      {
        store.setRecord(1, record, 0, record.length);
      }
      else
      {
        store.addRecord(record, 0, record.length);
      }

      bytes.close();
      store.closeRecordStore();
    }
    catch (Exception x)
    {
      System.out.println( "Can't save Role RMS" );
      // When openRecordStore() itself failed, store is null and this close throws, which the empty
      // catch absorbs.
      try {
        store.closeRecordStore();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Clears actors, effects, the map, the shared images and commonPak. With dropPlayer the player
   * object goes too, so the next loadMap() or loadGameState() builds a new one.
   */
  public void resetState(boolean dropPlayer)
  {
    if (dropPlayer)
    {
      player = null;
    }
    for (int i = 0; i < actorCount; i++)
    {
      actors[i] = null;
    }
    for (int i = 0; i < effectCount; i++)
    {
      effects[i] = null;
    }
    actorCount = 0;
    effectCount = 0;
    effectImages = null;
    iconImage = null;
    backgroundImage = null;
    mapPath = null;
    mapImage = null;
    daoImage = null;
    clearActorCache();

    collisionMap = null;
    tileMap = null;
    commonPak = null;
    System.gc();
  }

  /**
   * Reuses the first null slot below effectCount (left by finished shots that paint() sets to
   * null), otherwise appends at effectCount.
   */
  public void addEffect(ParticleEffect effect)
  {
    boolean placed = false;
    for (int i = 0; i < effectCount; i++)
    {
      if (effects[i] == null)
      {
        effects[i] = effect;
        placed = true;
        break;
      }
    }
    if (!placed)
    {
      effects[effectCount] = effect;
      effectCount++;
    }
  }

  /**
   * Read a 4-byte big-endian integer from the start of an array.
   */
  public static int readInt(byte[] data)
  {
    // Example: bytes 0x00, 0x00, 0x01, 0x2C give 300; the sign comes from byte 0 alone, since the
    // other bytes are masked.
    return data[0] << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | data[3] & 0xff;
  }

  /**
   * Converts tile coordinates to pixels with the frame centred on the tile's corner: tile (3, 2)
   * with 16-pixel tiles and a 24x32 frame gives posX 36 and posY 16.
   */
  public Sprite spawnActor(int kind, int animIdx, int tileX, int tileY,
                            String script, String label)
  {
    spawnCounter += 1;
    Sprite actor = new Sprite(kind, spawnCounter);

    actor.setAnim(animIdx);
    actor.posX = (tileX * tileWidth - actor.frameWidth / 2);
    actor.posY = (tileY * tileHeight - actor.frameHeight / 2);
    actor.script = script;
    actor.label = label;
    actors[actorCount] = actor;
    actorCount += 1;
    return actor;

  }

  /**
   * Uses pixel coordinates directly and gives the actor an empty script and label; only the text
   * "false", which the caller has lower-cased, makes the actor inactive.
   */
  public Sprite spawnActorSimple(int kind, int animIdx, int ax, int ay, String activeStr)
  {
    spawnCounter++;
    Sprite actor = new Sprite(kind, spawnCounter);
    actor.setAnim(animIdx);
    actor.posX = ax;
    actor.posY = ay;
    if (activeStr.compareTo("false") == 0) {
      actor.active = false;
    }

    actor.script = "";
    actor.label = "";
    actors[actorCount] = actor;
    actorCount += 1;
    return actor;
  }

  /**
   * Shows the loading screen (page 9) with input locked; showMap() unlocks it and shows the map.
   */
  public void showLoading(String text)
  {
    inputLocked = true;
    spawnMarkers = false;
    frame = 0;
    scriptLine = 0;
    hudText = text;
    // mapLoaded stays false until showMap() runs.
    mapLoaded = false;
    page = 9;
  }

  /**
   * Ignored while the player's state is 1. The player's tile comes from the centre of its hit box:
   * centre (40, 72) on a 20-column map of 16-pixel tiles is row 4, column 2, tile 82.
   */
  public void playerAction(int animID)
  {
    if (player.state == 1)
    {
      return;
    }

    player.setAnim(animID);

    hitActorIndex = -1;

    int tileIndex = (player.posY + player.hitY + player.hitH / 2) / tileHeight * mapColumns + (player.posX + player.hitX + player.hitW / 2) / tileWidth;

    int exit = findExit(tileIndex);

    // stepping onto an exit tile asks before entering the next stage
    if ((exit != -1) && (lastTile != tileIndex) && (mode == 5))
    {
      // The exit's script name gets a leading '/'; page 41 then shows a prompt, and its soft keys
      // decide whether that script loads.
      scriptFile = new StringBuffer().append("/").append(exitNames[exit]).toString();
      page = 41;
      return;
    }

    // Reached only when no exit fired, so lastTile keeps the tile from before an exit.
    lastTile = tileIndex;

    byte savedAnim = player.animState;

    // Each direction in steps is tried separately and moved only when canActorMove() allows
    // it; the walk animation set above is restored afterwards.
    for (int i = 0; i < player.steps.length; i++)
    {
      player.setFacing(player.steps[i]);
      if (canActorMove(player))
      {
        moveOrScroll(player.steps[i]);
      }
    }
    player.setAnim(savedAnim);
  }

  /**
   * Ends the loading page: spawns marker actors when spawnMarkers is set, drops commonPak and
   * mainPak, restores a saved position when asked, and switches to page 6 with input unlocked.
   */
  public void showMap()
  {
    if (spawnMarkers)
    {
      // overlay tiles above the tileset spawn actors
      for (int i = 0; i < mapColumns; i++)
      {
        for (int j = 0; j < mapRows; j++)
        {
          if (collisionMap[i][j] > tileImageCount)
          {
            // Marker value v spawns kind v - (tileImageCount + 1) on that tile with a random
            // facing 1..4; with tileImageCount 50, a value of 53 spawns kind 2.
            spawnActor(collisionMap[i][j] - (tileImageCount + 1), (random.nextInt() >>> 1) % 4 + 1, i, j, null, null);
          }
        }
      }
    }

    mapLoaded = true;
    commonPak = null;
    mainPak.release();
    mainPak = null;
    System.gc();

    // walkTo() starts again from the map origin and steps toward the saved tile.
    if (restorePos)
    {
      walkTo(saveX, saveY);
      restorePos = false;
    }
    inputLocked = false;
    page = 6;
  }

  /**
   * Opens page 15. The tab marker image is loaded once, and the map image is reloaded from
   * packPath when it was dropped, which the item window does.
   */
  public void openRoleMenu() {
    if (daoImage == null)
    {
      commPak = new ResourceArchive("/comm.pak");
      daoImage = commPak.getImage("/dao.png");
      commPak.release();
    }

    if (mapImage == null)
    {
      mainPak = new ResourceArchive(packPath);
      mapImage = mainPak.getImage(mapImageName);
      mainPak.release();
    }

    page = 15;
  }

  /**
   * Any key release clears every held flag, not only the released key's, and discards a key not
   * yet handled.
   */
  protected final void keyReleased(int code)
  {
    keyPending = false;
    keyHeld = false;
    softKeyHeld = false;
    fireHeld = false;
    rightHeld = false;
    leftHeld = false;
    downHeld = false;
    upHeld = false;
  }

  /**
   * Draws the current page. graphics is set for the helpers while painting, and frameReady is set
   * at the end to release run().
   */
  protected final void paint(Graphics g)
  {
  if (g == null){
   return;
    }

   graphics = g;
   directGraphics = DirectUtils.getDirectGraphics(graphics);

   graphics.setFont(font);

   switch (page)
   {
     case 1:
       if (logoImage != null)
       {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         graphics.drawImage(logoImage, screenWidth / 2, screenHeight / 2, 3);
       }
       break;
     case 2:
     {
       graphics.drawImage(titleImage, 0, 0, 20);

       String str = mainMenuItems[menuIndex];
       if ((menuIndex == 1) && (!hasRecord))
       {
         str = noRecordText;
       }

       int textWidth = font.stringWidth(mainMenuItems[0]);
       int x = (screenWidth - textWidth) / 2 - 24 - 2;
       int y = screenHeight - menuImage.getHeight() - 4;

       // The two arrows shift one pixel in opposite phase each frame;
       // FLIP_HORIZONTAL mirrors the right arrow. The layout uses the width
       // of the first item for every item.
       graphics.drawImage(menuImage, x + frame % 2 + 10, y, 20);
       directGraphics.drawImage(menuImage, x + 27 + textWidth + (frame + 1) % 2, y, 20, DirectGraphics.FLIP_HORIZONTAL);
       y -= 7;

       drawOutlinedText(str, x + 25, y + 7, 16711680, 16776960);

     }
       break;
     case 3:
       graphics.setColor(0);
       graphics.fillRect(0, 0, screenWidth, screenHeight);
       drawTextBox(textLines, 0, 0, screenWidth, screenHeight);
       break;
     case 6:
     case 11:
     case 12:
     case 13:
     case 15:
     case 16:
     case 17:
     case 18:
     case 19:
     case 20:
     case 21:
     case 24:
     case 30:
     case 32:
     case 33:
     case 34:
       // Map pages and the boxes drawn over them: the map, actors, shots and HUD are drawn first
       // for pages 6, 11, 12, 13, 15, 32, 33 and 34.
       if (page == 6 || page == 11 || page == 12 || page == 15 || page == 34 || page == 13 || page == 33 || page == 32)
       {
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         drawMap();
         // draw visible actors sorted by their bottom edge
         int[] order = new int[actorCount];
         int[] depth = new int[actorCount];
         int visible = 0;
         for (int i = 0; i < depth.length; i++)
         {
           if (!actors[i].dead && isActorVisible(actors[i]))
           {
             depth[visible] = actors[i].posY + actors[i].frameHeight;
             order[visible] = i;
             visible++;
           }
         }
         // Sorting on depth draws lower actors later, so they appear in front; bottoms at 80, 50
         // and 65 are drawn in the order 50, 65, 80.
         for (int i = 0; i < visible; i++)
         {
           for (int j = i + 1; j < visible; j++)
           {
             if (depth[i] > depth[j])
             {
               int tmpDepth = depth[i];
               depth[i] = depth[j];
               depth[j] = tmpDepth;
               int tmpOrder = order[i];
               order[i] = order[j];
               order[j] = tmpOrder;
             }
           }
         }
         for (int i = 0; i < visible; i++)
         {
           actors[order[i]].draw(cameraX, cameraY);
         }
         for (int i = 0; i < effectCount; i++)
         {
           if (effects[i] != null)
           {
             effects[i].draw(cameraX, cameraY);
           }
         }
         // Shots are advanced here in paint(), not in run(): a finished shot is set to null and
         // its slot reused by addEffect().
         for (int i = 0; i < effectCount; i++)
         {
           if (effects[i] != null)
           {
             if (effects[i].finished)
             {
               effects[i] = null;
             }
             else
             {
               effects[i].update();
             }
           }
         }
         if (hudText != null)
         {
           graphics.setClip(0, 0, screenWidth, 80);
           graphics.setColor(16776960);
           graphics.drawString(hudText, 84, 4, 20);
         }
         drawHud();
       }
       if (page == 11)
       {
         drawPauseMenu((screenWidth - boxWidth) / 2, (screenHeight - boxHeight) / 2);
       }
       else if (page == 13 || page == 33)
       {
         // The result box stays for 20 frames, then the inventories and game state are reset and
         // the main menu loads.
         if (frame >= 20)
         {
           equipSlots = new byte[4];
           equipInventory = new byte[36];
           itemInventory = new byte[36];
           resetState(true);
           loadMenu();
           break;
         }
         drawPanel(dialogFrames, (screenWidth - boxWidth) / 2, (screenHeight - boxHeight) / 2, boxWidth, boxHeight);
         graphics.setColor(14211288);
         graphics.setClip((screenWidth - boxWidth) / 2, (screenHeight - boxHeight) / 2, boxWidth, boxHeight);
         String message;
         if (page == 13)
         {
           message = "战斗失败";
         }
         else
         {
           message = "任务完成！";
         }
         graphics.drawString(message, (screenWidth - boxWidth) / 2 + 9, (screenHeight - boxHeight) / 2 + 10, 20);
       }
       switch (page)
       {
         case 12:
         {
           drawPanel(dialogFrames, 0, 0, screenWidth, screenHeight);
           graphics.setClip(0, 0, screenWidth, screenHeight);
           graphics.setColor(16777215);
           // Centred vertically: 5 lines of 12 pixels on a 128-pixel screen start at y 34.
           int top = (screenHeight - fontHeight * dialogLines.length) / 2;
           for (int i = 0; i < dialogLines.length; i++)
           {
             graphics.drawString(dialogLines[i], 4, top + fontHeight * i, 20);
           }
           break;
         }
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 24:
         case 30:
         case 32:
         case 34:
         {
           if (page == 15)
           {
             drawPanel(dialogFrames, 0, screenHeight - (fontHeight + 8), screenWidth, fontHeight + 8);
             graphics.setColor(255);
             graphics.setClip(0, 0, screenWidth, screenHeight);
             for (int i = 0; i < roleMenuItems.length; i++)
             {
               graphics.drawString(roleMenuItems[i], i * 32, screenHeight - (fontHeight + 8) + 4, 20);
             }
             // The marker of the selected tab blinks one pixel every two frames; tab i's marker
             // sits at 32 * i - 13, moved 4 pixels right for tab 0.
             for (int i = 0; i < 4; i++)
             {
               int markerX = 32 * i - 13 + frame / 2 % 2;
               if (i == selectedTab)
               {
                 if (i == 0)
                 {
                   markerX += 4;
                 }
                 graphics.drawImage(daoImage, markerX, screenHeight - (fontHeight + 8) + 4, 20);
               }
             }
           }
           if (page == 16 || page == 17 || page == 20 || page == 24)
           {
             drawWindow(panelImages, 0, 0, screenWidth, screenHeight);
           }
           if (page == 19 || page == 18 || page == 21)
           {
             drawTextBox(textLines, (screenWidth - boxWidth) / 2, (screenHeight - boxHeight) / 2, boxWidth, boxHeight);
           }
           if (page != 30 && page != 32 && page != 34)
           {
             break;
           }
           int x = (screenWidth - boxWidth) / 2;
           int y = (screenHeight - boxHeight) / 2;
           drawPanel(dialogFrames, x, y, boxWidth, boxHeight);
           graphics.setColor(14211288);
           graphics.setClip(x + 9, y + 10, boxWidth, boxHeight);
           if (page == 30)
           {
             graphics.drawString("等级不够！", x + 9, y + 10, 20);
             break;
           }
           if (page == 32)
           {
             graphics.setClip(0, 0, screenWidth, screenHeight);
             graphics.drawString("正在保存数据...", x + 9, y + 10, 20);
             // frame was reset to 0 by showStatusMessage(4), so the save runs on the first painted
             // frame with the box on screen, and the next frame returns to the map.
             if (frame == 1)
             {
               saveGameState();
             }
             else if (frame > 1)
             {
               page = 6;
             }
           }
           break;
         }
         default:
           break;
       }
       break;
     case 9:
     {
       // loading bar driven by script progress
       graphics.setClip(0, 0, screenWidth, screenHeight);
       graphics.setColor(0);
       graphics.fillRect(0, 0, screenWidth, screenHeight);
       // The bar is 88 pixels wide and 20 from the bottom. The fill is 87 * scriptLine /
       // (scriptLength - 1) pixels: scriptLine 4 of a 10-command script fills 38.
       int x = (screenWidth - 88) / 2;
       int y = screenHeight - 20;
       graphics.setColor(15702550);
       graphics.drawRect(x, y, 88, 7);
       if (scriptLine > scriptLength - 1)
       {
         scriptLine = scriptLength - 1;
       }
       graphics.setColor(16776960);
       graphics.fillRect(x + 1, y + 1, 87 * scriptLine / (scriptLength - 1), 6);
       break;
     }
     // Full-screen text page with two soft-key labels; on page 40 handleInput() restores the
     // player with the left soft key and returns to the menu with the right one.
     case 40:
       graphics.setColor(0);
       graphics.fillRect(0, 0, 128, 160);
       graphics.setColor(255, 255, 255);
       graphics.drawString("\u4eba\u7269\u6b7b\u4ea1", getWidth() / 2, 10, 17);
       graphics.drawString("\u590d\u6d3b\u9700\u53d1", getWidth() / 2, 30, 17);
       graphics.drawString("\u77ed\u4fe1\u4e00\u6761", getWidth() / 2, 50, 17);
       graphics.drawString("\u6bcf\u67612\u5143", getWidth() / 2, 70, 17);
       graphics.drawString("\u64cd\u4f5c", 5, 100, 0);
       graphics.drawString("\u53d6\u6d88", 98, 100, 0);
       break;
     // Prompt shown when the player steps on an exit; on page 41 the left soft key tries to load
     // the exit's script and the right one returns to the menu.
     case 41:
       graphics.setColor(0);
       graphics.fillRect(0, 0, 128, 160);
       graphics.setColor(255, 255, 255);
       graphics.drawString("\u5173\u5361\u5f00\u542f", getWidth() / 2, 10, 17);
       graphics.drawString("\u7ee7\u7eed\u9700\u53d1", getWidth() / 2, 30, 17);
       graphics.drawString("\u77ed\u4fe1\u4e00\u6761", getWidth() / 2, 50, 17);
       graphics.drawString("\u6bcf\u67612\u5143", getWidth() / 2, 70, 17);
       graphics.drawString("\u64cd\u4f5c", 5, 100, 0);
       graphics.drawString("\u53d6\u6d88", 98, 100, 0);
       break;
     default:
       break;
   }
   frameReady = 1;
   graphics = null;
  }

  /**
   * HP bar is 59 pixels at full health, scaled by hp / maxHp: 30 of 60 hp fills 29 pixels.
   */
  public void drawHud()
  {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.drawImage(iconImage, 2, 2, 20);
    graphics.setColor(0);
    graphics.drawRect(2 + iconImage.getWidth(), 4, 60, 4);
    graphics.setColor(16711680);
    graphics.fillRect(3 + iconImage.getWidth(), 5, 59 * player.hp / player.maxHp, 3);
  }

  /**
   * Draws the pause box with the selected entry outlined and the rest in plain text.
   */
  public void drawPauseMenu(int x, int y)
  {
    drawPanel(dialogFrames, x, y, boxWidth, boxHeight);
    graphics.setClip(x, y, boxWidth, boxHeight);
    for (int i = 0; i < pauseMenuItems.length; i++)
    {
      graphics.setColor(16776960);
      String item = pauseMenuItems[i];
      if (i == menuIndex)
      {
        drawOutlinedText(item, x + 9, y + 10 + i * fontHeight, 16711680, 16776960);
      }
      else
      {
        graphics.drawString(item, x + 9, y + 10 + i * fontHeight, 20);
      }
    }
  }

  /**
   * Draws a bordered box: fills the inside, tiles the edge pieces along the sides, then draws the
   * four corners over the ends. Edge counts round up: width 100 with 8-pixel pieces draws (100 -
   * 16) / 8 + 1 = 11 top pieces, and the corners cover the overlap.
   */
  public final void drawPanel(Image[] images, int x, int y, int width, int height)
  {
    // The fill is clipped 2 pixels inside the box edge.
    graphics.setClip(x + 2, y + 2, width - 4, height - 4);
    graphics.setColor(4002306);
    graphics.fillRect(x, y, width, height);
    graphics.setClip(x - 1, y - 1, width + 2, height + 2);
    int tileW = images[0].getWidth();
    int tileH = images[0].getHeight();
    for (int i = 0; i < (width - 2 * tileW) / tileW + 1; i++)
    {
      graphics.drawImage(images[1], x + tileW + tileW * i, y, 20);
      graphics.drawImage(images[6], x + tileW + tileW * i, y + height - tileH, 20);
    }
    for (int i = 0; i < (height - 2 * tileH) / tileH + 1; i++)
    {
      graphics.drawImage(images[3], x, y + tileH + tileH * i, 20);
      graphics.drawImage(images[4], x + width - tileW, y + tileH + tileH * i, 20);
    }
    graphics.drawImage(images[0], x, y, 20);
    graphics.drawImage(images[2], x + width - tileW, y, 20);
    graphics.drawImage(images[5], x, y + height - tileH, 20);
    graphics.drawImage(images[7], x + width - tileW, y + height - tileH, 20);
  }

  /**
   * Draws a window frame from two sheets, each piece cut out by a clip and the sheet drawn
   * shifted. The top edge uses the top quarter of images[1], the bottom edge its bottom quarter,
   * and the sides its left and right halves; the corners are the four quadrants of images[0].
   * drawPanelContent() then fills in the page.
   */
  public void drawWindow(Image[] images, int x, int y, int width, int height)
  {
    graphics.setColor(3211267);
    graphics.fillRect(x, y, width, height);
    int edgeW = images[1].getWidth();
    int edgeH = images[1].getHeight() / 4;
    for (int i = 0; i < width / edgeW; i++)
    {
      graphics.setClip(x + i * edgeW, y, edgeW, edgeH);
      graphics.drawImage(images[1], x + i * edgeW, y, 20);
      graphics.setClip(x + i * edgeW, y + height - edgeH, edgeW, edgeH);
      graphics.drawImage(images[1], x + i * edgeW, y + height - edgeH - 3 * edgeH, 20);
    }
    int halfW = images[1].getWidth() / 2;
    int halfH = images[1].getHeight() / 2;
    for (int i = 0; i < height / halfH; i++)
    {
      graphics.setClip(x, y + i * halfH, halfW, halfH);
      graphics.drawImage(images[1], x, y + i * halfH - halfH / 2, 20);
      graphics.setClip(x + width - halfW, y + i * halfH, halfW, halfH);
      graphics.drawImage(images[1], x + width - halfW - halfW, y + i * halfH - halfH / 2, 20);
    }
    int cornerW = images[0].getWidth() / 2;
    int cornerH = images[0].getHeight() / 2;
    graphics.setClip(x, y, cornerW, cornerH);
    graphics.drawImage(images[0], x, y, 20);
    graphics.setClip(x + width - cornerW, y, cornerW, cornerH);
    graphics.drawImage(images[0], x + width - cornerW - cornerW, y, 20);
    graphics.setClip(x, y + height - cornerH, cornerW, cornerH);
    graphics.drawImage(images[0], x, y + height - cornerH - cornerH, 20);
    graphics.setClip(x + width - cornerW, y + height - cornerH, cornerW, cornerH);
    graphics.drawImage(images[0], x + width - cornerW - cornerW, y + height - cornerH - cornerH, 20);
    drawPanelContent(x, y, width, height);
  }

  /**
   * Fills a role-menu window by page: 16 the status text, 17, 18 and 30 the equipment window, 20
   * and 21 the 3x3 item grid, and 24 the mission text.
   */
  public void drawPanelContent(int x, int y, int width, int height)
  {
    switch (page)
    {
      case 16:
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString(statusLabels[0], 8, 20, 20);
        graphics.drawString(heroName, 10 + font.stringWidth(statusLabels[0]), 20, 20);
        graphics.drawString(statusLabels[1], 70, 20, 20);
        graphics.drawString(new StringBuffer().append(player.level).append(" ").append("\u7ea7").toString(),
                70 + font.stringWidth(statusLabels[1]), 20, 20);
        graphics.drawString(statusLabels[2], 8, 40, 20);
        graphics.drawString(new StringBuffer().append("").append(player.hp).append("/").append(player.maxHp).toString(),
                8 + font.stringWidth(statusLabels[2]), 43, 20);
        graphics.drawString(statusLabels[3], 8, 60, 20);
        graphics.drawString(new StringBuffer().append("").append(player.mp).append("/").append(player.maxMp).toString(),
                8 + font.stringWidth(statusLabels[3]), 63, 20);
        graphics.drawString(statusLabels[4], 8, 80, 20);
        graphics.drawString(new StringBuffer().append("").append(player.stamina).append("/").append(player.maxStamina).toString(),
                8 + font.stringWidth(statusLabels[4]), 83, 20);
        graphics.drawString(statusLabels[5], 8, 100, 20);
        graphics.drawString(new StringBuffer().append("").append(player.power).toString(),
                8 + font.stringWidth(statusLabels[5]), 103, 20);
        graphics.drawString(statusLabels[6], 70, 100, 20);
        graphics.drawString(new StringBuffer().append("").append(player.defense).toString(),
                70 + font.stringWidth(statusLabels[6]), 103, 20);
        break;
      case 17:
      case 18:
      case 30:
      {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int iconsPerRow = equipImage.getWidth() / 16;
        // slots 0-3 are equipped items, 4-6 show the bag window
        for (int i = 0; i < slotX.length; i++)
        {
          int slotLeft = x + slotX[i];
          int slotTop = y + slotY[i];
          graphics.setClip(slotLeft, slotTop, boxImage.getWidth(), boxImage.getWidth());
          graphics.drawImage(boxImage, slotLeft, slotTop, 20);
          // A box shows an icon when its slot holds an id of 1 or more; the icon is cell id - 1 of
          // equipImage.
          if (i < 4 && equipSlots[i] >= 1 || i >= 4 && extraSlots[i - 4] >= 1)
          {
            byte item;
            if (i < 4 && equipSlots[i] >= 1)
            {
              item = equipSlots[i];
            }
            else
            {
              item = extraSlots[i - 4];
            }
            int iconX = slotLeft + (boxImage.getWidth() - 16) / 2;
            int iconY = slotTop + (boxImage.getHeight() - 16) / 2;
            graphics.setClip(iconX, iconY, 16, 16);
            graphics.drawImage(equipImage, iconX - 16 * ((item - 1) % iconsPerRow), iconY - 16 * ((item - 1) / iconsPerRow), 20);
          }
        }
        for (int i = 0; i < slotX.length; i++)
        {
          int slotLeft = x + slotX[i];
          int slotTop = y + slotY[i];
          // Only page 17 draws the cursor, offset to the lower right of the selected box and
          // blinking.
          if (page == 17)
          {
            graphics.setClip(slotLeft + boxImage.getWidth() / 2 + frame / 2 % 2, slotTop + boxImage.getHeight() / 2 + frame / 2 % 2,
                    boxImage.getWidth(), boxImage.getHeight());
            if (equipCursor < 4 && i == equipCursor)
            {
              graphics.drawImage(boxIndexImage, slotLeft + boxImage.getWidth() / 2 + frame / 2 % 2,
                      slotTop + boxImage.getHeight() / 2 + frame / 2 % 2, 20);
            }
            else if (equipCursor >= 4 && i == 4 + (invCursor - invScroll))
            {
              graphics.drawImage(boxIndexImage, slotLeft + boxImage.getWidth() / 2 + frame / 2 % 2,
                      slotTop + boxImage.getHeight() / 2 + frame / 2 % 2, 20);
            }
          }
        }
        graphics.setClip(x + labelX, y + labelY, 50, 30);
        drawOutlinedText(equipSlotNames[equipCursor > equipSlotNames.length - 1 ? equipSlotNames.length - 1 : equipCursor],
                x + labelX, y + labelY, 16711680, 16777215);
        break;
      }
      case 20:
      case 21:
      {
        int iconsPerRow = armImage.getWidth() / 16;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int columns = 3;
        // The grid is centred: three 20-pixel boxes on 128 pixels leave (128 - 60) / 2 = 34 on the
        // left.
        int left = (screenWidth - boxImage.getWidth() * columns) / 2;
        for (int i = 0; i < 9; i++)
        {
          int cellX = x + left + boxImage.getWidth() * (i % columns);
          int cellY = y + 35 + boxImage.getHeight() * (i / columns);
          graphics.setClip(cellX, cellY, boxImage.getWidth(), boxImage.getHeight());
          graphics.drawImage(boxImage, cellX, cellY, 20);
          if (slotItems[i] >= 1)
          {
            int iconX = cellX + (boxImage.getWidth() - 16) / 2;
            int iconY = cellY + (boxImage.getHeight() - 16) / 2;
            graphics.setClip(iconX, iconY, 16, 16);
            graphics.drawImage(armImage, iconX - 16 * ((slotItems[i] - 1) % iconsPerRow), iconY - 16 * ((slotItems[i] - 1) / iconsPerRow), 20);
          }
        }
        for (int i = 0; i < 9; i++)
        {
          int cellX = x + left + boxImage.getWidth() * (i % columns);
          int cellY = y + 35 + boxImage.getHeight() * (i / columns);
          // The cursor cell is itemCursor - itemScroll * 3: itemCursor 7 with itemScroll 1 is cell
          // 4, the middle.
          if (page == 20 && itemCursor - itemScroll * 3 == i)
          {
            graphics.setClip(cellX + boxImage.getWidth() / 2 + frame / 2 % 2, cellY + boxImage.getHeight() / 2 + frame / 2 % 2,
                    boxImage.getWidth(), boxImage.getHeight());
            graphics.drawImage(boxIndexImage, cellX + boxImage.getWidth() / 2 + frame / 2 % 2,
                    cellY + boxImage.getHeight() / 2 + frame / 2 % 2, 20);
          }
        }
        break;
      }
      case 24:
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(14211288);
        for (int i = 0; i < textLines.length; i++)
        {
          graphics.drawString(textLines[i], x + (screenWidth - 100) / 2,
                  y + (screenHeight - (fontHeight + 5) * textLines.length) / 2 + i * (fontHeight + 5), 20);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Passes facings 1..4 to setAnim(); any other value does nothing.
   */
  public void setActorFacing(Sprite actor, byte facing)
  {
    switch (facing){
      case 1:
        actor.setAnim(1);
        break;
      case 2:
        actor.setAnim(2);
        break;
      case 3:
        actor.setAnim(3);
        break;
      case 4:
        actor.setAnim(4);
        break;
    }
  }

  /**
   * Keeps only the latest key; handleInput() runs it once on the next frame.
   */
  public final void keyPressed(int code)
  {
    if (inputLocked)
    {
      return;
    }
    keyPending = true;
    keyCode = code;
  }

  /**
   * Dispatches the pending key by page. The negative codes are the full-canvas keys as used here
   * (-1 up, -2 down, -3 left, -4 right, -5 the centre key, -6 left soft key, -7 right soft key),
   * matched together with the number keys. keyPending is cleared at the end, so each press is
   * handled once.
   */
  public void handleInput()
  {
    if (!keyPending)
    {
      return;
    }


    switch (page)
    {
      case 2:
          switch (keyCode){
            case -3 :
            case KEY_NUM4 :
              menuIndex -= 1;

              if (menuIndex < 0)
                menuIndex = (mainMenuItems.length - 1);
              break;

            case -4 :
            case KEY_NUM6:
              menuIndex += 1;
              if (menuIndex > mainMenuItems.length - 1)
                menuIndex = 0;
              break;

            case -6 :
            case -5 :
            case KEY_NUM5:
              switch (menuIndex)
              {
                case 0:
                  menuImage = null;
                  titleImage = null;
                  System.gc();
                  // New game: needsInit makes startGame() rebuild the inventories and delete the
                  // save.
                  needsInit = true;
                  startGame(false);
                  break;
                case 1:
                  if (hasRecord)
                  {
                    menuImage = null;
                    titleImage = null;
                    // restorePos makes showMap() walk the player to the saved tile.
                    restorePos = true;
                    startGame(true);
                  }
                  break;
                case 2:
                case 3:
                  // Items 2 and 3 show storyTexts[0] and storyTexts[1] wrapped to screenWidth -
                  // 20.
                  textLines = wrapText(storyTexts[(menuIndex - 2)], screenWidth - 20);
                  textScroll = 0;
                  page = 3;
                  break;
                case 4:
                  iApp.exit();
                  break;
                case 5:
                  try
                  {
                    iApp.instance.platformRequest(forwardUrl);
                  } catch ( Exception e){
                  }
                  iApp.exit();
                  break;
              }
              break;
          }
          break;

      case 3:
        switch (keyCode){
          case -5 :
          case -7 :
          case KEY_NUM5:
            textLines = null;
            page = 2;
        }
        break;
      case 6:
          switch (keyCode){
            case -7:

              int i;
              // The pause box is the widest entry plus 18 wide and one line per entry plus 20
              // high.
              boxWidth = font.stringWidth(pauseMenuItems[0]);
              for (i = 0; i < pauseMenuItems.length; i++)
              {
                if (font.stringWidth(pauseMenuItems[i]) > boxWidth)
                  boxWidth = font.stringWidth(pauseMenuItems[i]);
              }
              boxWidth += 18;
              boxHeight = (fontHeight * pauseMenuItems.length + 20);
              menuIndex = 0;
              page = 11;
            break;

            case -6:
            selectedTab = 0;
              openRoleMenu();
            break;

            case -5 :
            case KEY_NUM5:
              // getExactVariableValue() returns the value of "gs" (exact-case name, -1 when missing).
              // cooldown counts frames on page 6 and is reset by fireShot(), so at most one
              // shot fires every four frames.
              if (getExactVariableValue("gs") >= 4 && player.type <= 3 && cooldown > 3)
                fireShot(0);
            break;
            // Right, left, down and up set the flag pairs that handleMoveKeys() turns into walk
            // codes 6, 7, 8 and 5; keyReleased() clears them, so walking continues while a key is
            // held.
            case -4 :
            case KEY_NUM6:
            upHeld = true;
            rightHeld = true;
            break;
            case -3 :
            case KEY_NUM4:
                downHeld =true;
                leftHeld = true;
            break;
            case -2 :
            case KEY_NUM8:
                downHeld = true;
                rightHeld = true;
            break;
            case -1 :
            case KEY_NUM2:
                upHeld = true;
                leftHeld = true;
            break;
          }
          break;

      case 11:
        switch (keyCode){
          case -1 :
          case KEY_NUM2:
            menuIndex -= 1;
            if (menuIndex < 0)
              menuIndex = (pauseMenuItems.length - 1);
            break;
          case -2 :
          case KEY_NUM8:
            menuIndex += 1;
            if (menuIndex > pauseMenuItems.length - 1)
              menuIndex = 0;
            break;
          case -7 :
            menuIndex = 0;
            page = 6;
            break;
          case -6 :
          case -5 :
          case KEY_NUM5:
            switch (menuIndex)
            {
              case 0:
                menuIndex = 0;
                page = 6;
                break;
              case 1:
                // Saving goes through page 32, which writes the record on its first painted frame.
                showStatusMessage(4);
                break;
              case 2:
                equipSlots = new byte[4];
                equipInventory = new byte[36];
                itemInventory = new byte[36];
                resetState(true);
                loadMenu();
                break;
            }
            break;
        }
        break;
      case 12:
        // Any key resumes the script (mode 3) and returns to the map.
        setMode((byte)3);
        page = 6;
        break;
      case 15:
        switch (keyCode){
          case -3 :
          case KEY_NUM4 :
            selectedTab -= 1;
            if (selectedTab < 0)
              selectedTab = 0;
            break;
          case -4 :
          case KEY_NUM6 :
            selectedTab += 1;
            if (selectedTab > roleMenuItems.length - 1)
              selectedTab = (roleMenuItems.length - 1);
            break;
          case -7 :
            daoImage = null;
            System.gc();
            page = 6;
            break;
          case -6 :
          case -5 :
          case KEY_NUM5:
            switch (selectedTab)
            {
              case 0:
                panelImages = loadCommImages();
                page = 16;
                break;
              case 1:
                panelImages = loadCommImages();
                equipScroll = 0;
                equipCursor = 0;
                // The bag window is refilled from cell 0.
                loadEquipSlots(0);
                commPak = new ResourceArchive("/comm.pak");
                equipImage = commPak.getImage("/equipImg.png");
                boxImage = commPak.getImage("/box.png");
                boxIndexImage = commPak.getImage("/boxIndex.png");
                commPak.release();

                page = 17;
                break;
              case 2:
                panelImages = loadCommImages();
                itemScroll = 0;
                itemCursor = 0;
                // Item window: the cursor starts at cell 0, and the grid is rebuilt from the first
                // nine bag cells.
                slotItems = new byte[9];
                loadItemSlots(0);

                // The map image is dropped to make room for the item screen images; openRoleMenu()
                // reloads it on return.
                mapImage = null;

                commPak = new ResourceArchive("/comm.pak");
                armImage = commPak.getImage("/arm.png");
                boxImage = commPak.getImage("/box.png");
                boxIndexImage = commPak.getImage("/boxIndex.png");
                commPak.release();

                page = 20;
                break;
              case 3:
                panelImages = loadCommImages();
                textLines = wrapText(missionTexts[missionIndex], 100);
                page = 24;
                break;
            }
            break;
        }
        break;
      case 16:
        switch (keyCode){
          case -7 :
            panelImages = null;
            System.gc();
            openRoleMenu();
            break;
        }
        break;
      case 17:
        switch (keyCode){
          case -7 :
            panelImages = null;
            equipImage = null;
            boxImage = null;
            boxIndexImage = null;
            openRoleMenu();
            break;
          case -1 :
          case KEY_NUM2:
          // Up from a worn slot moves back one slot; from the bag row it jumps to slot 3.
          if (equipCursor < 4)
          {
            equipCursor -= 1;
            if (equipCursor < 0)
              equipCursor = 0;
          }
          else
          {
            equipCursor = 3;
          }
          break;
        case -2 :
        case KEY_NUM8:
          // Down from slot 3 sets equipCursor to 4, the bag row.
          if (equipCursor < 4)
          {
            equipCursor += 1;
          }
          break;
        case -3 :
        case KEY_NUM4:
          if (equipCursor < 4)
          {
            equipCursor -= 1;
            if (equipCursor < 0)
              equipCursor = 0;
          }
          else
          {
              // In the bag row, left moves invCursor and scrolls the window one cell when the
              // cursor leaves it on the left.
              invCursor -= 1;
              if (invCursor < 0)
                invCursor = 0;
              if (invCursor < invScroll)
              {
                invScroll -= 1;
                if (invScroll < 0)
                  invScroll = 0;
                loadEquipSlots(invScroll);
              }
          }
          break;
        case -4 :
        case KEY_NUM6:
          if (equipCursor < 4)
          {
            equipCursor += 1;
          }
          else
          {
            // The cursor clamps at 35; when it passes the right end of the window the window
            // scrolls, up to invScroll 33, so cells 33..35 show last.
            invCursor += 1;
            if (invCursor > 35)
              invCursor = 35;
            if (invCursor - invScroll > 2)
            {
              invScroll += 1;
              if (invScroll > 33)
                invScroll = 33;
              loadEquipSlots(invScroll);
            }
          }
          break;
        case -5 :
        case -6 :
        case KEY_NUM5:
            // Only a cell that holds an item opens its box.
            boolean hasItem = false;
            if (equipCursor < 4)
            {
              if (equipSlots[equipCursor] >= 1)
                hasItem = true;
            }
            else if (extraSlots[(invCursor - invScroll)] >= 1)
                hasItem = true;
            if (hasItem)
            {
              openItemMenu(0);
              page = 18;
            }
            break;
        }
        break;
      case 18:
        switch (keyCode){
          case -3:
          case KEY_NUM4:
            actionCursor = 0;
            break;
          case -4:
          case KEY_NUM6:
            actionCursor = 1;
            break;
          case -5:
          case KEY_NUM5:
            useSelectedItem();
            break;
          case -7:
            page = 17;
            break;
        }
        break;
      case 20:
        switch (keyCode){
          case -1 :
          case KEY_NUM2:
            // Up moves one row (3 cells) and is undone past the top; the grid scrolls a row when
            // the cursor leaves its top row.
            itemCursor -= 3;
            if (itemCursor < 0)
              itemCursor += 3;
            if (itemCursor / 3 < itemScroll)
            {
              itemScroll -= 1;
              if (itemScroll < 0)
                itemScroll = 0;
              loadItemSlots(itemScroll * 3);
            }
            break;
          case -2 :
          case KEY_NUM8:
            // Down is undone past cell 35; the grid scrolls when the cursor's row is more than two
            // rows below itemScroll, which is capped at 35 / 3 = 11.
            itemCursor += 3;
            if (itemCursor > itemInventory.length - 1)
              itemCursor -= 3;
            if (itemCursor / 3 - itemScroll > 2)
            {
              itemScroll += 1;
              if (itemScroll > (itemInventory.length - 1) / 3)
                itemScroll = ((itemInventory.length - 1) / 3);
              loadItemSlots(itemScroll * 3);
            }
            break;
          case -3 :
          case KEY_NUM4:
            // Left and right stay within the cursor's row of three.
            if (itemCursor > itemCursor / 3 * 3)
              itemCursor -= 1;
            break;
          case -4 :
          case KEY_NUM6:
            if (itemCursor < itemCursor / 3 * 3 + 2)
              itemCursor += 1;
            break;
          case -5 :
          case -6 :
          case KEY_NUM5:
            if (slotItems[(itemCursor - itemScroll * 3)] < 1) break;
            openItemMenu(1);
            page = 21;
            break;
          case -7 :
            openRoleMenu();
            armImage = null;
            boxImage = null;
            boxIndexImage = null;
            panelImages = null;
          break;
        }
        break;
      case 21:
        switch (keyCode){
          case -7:
            page = 20;
            break;
          case -3:
          case KEY_NUM4:
            actionCursor = 0;
            break;
          case -4:
          case KEY_NUM6:
            actionCursor = 1;
            break;
          case -5:
          case KEY_NUM5:
            useSelectedItem();
            break;
        }
        break;
      case 24:
        switch (keyCode){
          case -7:
            panelImages = null;
            openRoleMenu();
            break;
        }
        break;
      case 30:
      case 34:
        // Any key on the level message (30) or page 34 returns to savedPage.
        page = savedPage;
        break;
      case 40:
        switch (keyCode){
          case -6:
            // Restores hp, mp and stamina to their maxima and resumes the interpreter on the map.
            player.hp = player.maxHp;
            player.mp = player.maxMp;
            player.stamina = player.maxStamina;
            setMode((byte)3);
            page = 6;
            break;
          case -7:
            equipSlots = new byte[4];
            equipInventory = new byte[36];
            itemInventory = new byte[36];
            resetState(true);
            loadMenu();
            break;
        }
        break;
      case 41:
        switch (keyCode){
          case -7:
            resetState(true);
            loadMenu();
            break;
          case -6:
            // When ready is false a PageCanvas starts on a new thread; ready is then read again at
            // once, and if it is still false the game resets to the main menu.
            if (!ready)
            {
              PageCanvas loader = new PageCanvas(this);
              new Thread(loader).start();
            }
            if (ready)
            {
              // With ready set, the exit's script is loaded from the current pack and runs from
              // the next frame.
              mainPak = new ResourceArchive(packPath);
              loadScript(mainPak, scriptFile);
              break;
            }
            session = null;
            System.gc();
            resetState(true);
            loadMenu();
            break;
        }
        break;
    }
    keyPending = false;
  }

  /**
   * Returns the index of the map exit on the given tile, or -1 if there is none.
   */
  public int findExit(int tileIndex)
  {
    for (int i = 0; i < exitTiles.length; i++)
    {
      if ((tileIndex != exitTiles[i]) || (exitNames[i] == null)) continue;
      return i;
    }
    return -1;
  }

  /**
   * Builds the description box text for an item and sets the box size. Kind 0 is an equipment item
   * from a worn slot or the bag window (page 18), kind 1 a consumable from the item grid (page
   * 21); kinds 4 and 5 for equipment and 2 and 3 for consumables only change the price, which 4
   * and 2 halve.
   */
  public void openItemMenu(int kind)
  {
    frame = 0;
    actionCursor = 0;
    textScroll = 0;

    int itemIndex = 0;
    // savedPage is the page open when the box appears, for pages 30 and 34 to return to.
    savedPage = page;
    if (kind == 0)
    {
      if (equipCursor < 4) {
        itemIndex = equipSlots[equipCursor] - 1;
      } else {
        itemIndex = extraSlots[(invCursor - invScroll)] - 1;
      }
      page = 18;
    }
    else if (kind == 1)
    {
      itemIndex = slotItems[(itemCursor - itemScroll * 3)] - 1;
      page = 21;
    }
    if ((kind == 0) || (kind == 4) || (kind == 5)) {
      // Price comes from column 5: 30 for equipment id 4, or 15 when halved.
      int price = equipStats[itemIndex][5];
      if (kind == 4) {
        price /= 2;
      }
      // Lines, wrapped to 90 pixels: slot text, description, the hp, power and defense bonuses
      // with '+', column 4 without '+', the required level and the price.
      textLines = wrapText(new StringBuffer().append(descLabels[0]).append("：").append(itemTable[itemIndex][2]).append("\n").append(descLabels[1]).append("：").append(itemTable[itemIndex][3]).append("\n").append(bonusLabels[0]).append("：").append("+").append(equipStats[itemIndex][1]).append("\n").append(bonusLabels[1]).append("：").append("+").append(equipStats[itemIndex][2]).append("\n").append(bonusLabels[2]).append("：").append("+").append(equipStats[itemIndex][3]).append("\n").append(bonusLabels[3]).append("：").append(equipStats[itemIndex][4]).append("\n").append(bonusLabels[4]).append("：").append("+").append(equipStats[itemIndex][6]).append("\n").append("价格").append("：").append(price).append("金币").toString(), 90);
    } else {
      String str = "";
      if ((kind >= 1) && (kind <= 3)) {
        int price = itemStats[itemIndex][5];
        if (kind == 2) {
          price /= 2;
        }
        if (itemStats[itemIndex][0] == 0) {
          str = new StringBuffer().append(potionLabels[0]).append("：").append("+").append(itemStats[itemIndex][1]).append("\n").toString();
        } else if (itemStats[itemIndex][0] == 1) {
          str = new StringBuffer().append(potionLabels[1]).append("：").append("+").append(itemStats[itemIndex][4]).append("\n").toString();
        }
        textLines = wrapText(new StringBuffer().append(descLabels[0]).append("：").append(consumableTable[itemIndex][1]).append("\n").append(descLabels[1]).append("：").append(consumableTable[itemIndex][2]).append("\n").append(str).append("价格").append("：").append(price).append("金币").toString(), 90);
      }
    }

    // The box spans the screen; its height is the text area plus one line plus 20 pixels.
    boxWidth = screenWidth;
    boxHeight = (textBoxHeight + fontHeight + 20);
  }

  /**
   * Opens /comm.pak, reads /p0.png and /p1.png and releases the pack; callers keep the result as
   * panelImages.
   */
  public Image[] loadCommImages()
  {
    Image[] commImages = new Image[2];
    commPak = new ResourceArchive("/comm.pak");
    for (int i = 0; i < commImages.length; i++)
    {
      commImages[i] = commPak.getImage(new StringBuffer().append("/p").append(i).append(".png").toString());
    }
    commPak.release();
    return commImages;
  }

  /**
   * A cell is walkable when it is on the map, its base tile is positive and its second layer is
   * not negative.
   */
  public boolean isWalkable(int col, int row)
  {
    if ((col >= 0) && (col < mapColumns) && (row >= 0) && (row < mapRows) && (tileMap[col][row] > 0) && (collisionMap[col][row] >= 0)) {
      return true;
    }
    return false;
  }

  /**
   * True when the frame rectangle overlaps the screen in map coordinates, where -cameraX and
   * -cameraY are the map position of the screen's top-left corner.
   */
  public boolean isActorVisible(Sprite actor)
  {
    if ((actor.posX + actor.frameWidth > -cameraX) && (actor.posY + actor.frameHeight > -cameraY) && (actor.posX < -cameraX + screenWidth) && (actor.posY < -cameraY + screenHeight)) {
      return true;
    }
    return false;
  }

  /**
   * Loads /end.s from the saved pack and releases the pack afterwards; the commands are already
   * copied by then.
   */
  public void loadEndScript()
  {
    mainPak = new ResourceArchive(packPath);
    loadScript(mainPak, "/end.s");
    mainPak.release();
  }

  /**
   * Wraps the text to screenWidth - 20, shows it on page 12 and pauses the script with mode 4.
   */
  public void showTextScreen(String text, boolean closeable)
  {
    dialogLines = wrapText(text, screenWidth - 20);
    dialogCloseable = closeable;
    page = 12;
    setMode((byte)4);
  }

  /**
   * Copies three consecutive bag cells starting at offset into the window; offsets up to 33 stay
   * inside the 36-cell bag.
   */
  public void loadEquipSlots(int offset)
  {
    for (int i = 0; i < extraSlots.length; i++)
      extraSlots[i] = equipInventory[(offset + i)];
  }
  /**
   * Copies nine consecutive consumable cells starting at offset into the 3x3 grid.
   */
  public void loadItemSlots(int offset)
  {
    for (int i = 0; i < slotItems.length; i++)
      slotItems[i] = itemInventory[(offset + i)];
  }

  /**
   * Runs the first button of an item box: on page 18 it unequips a worn item or equips a bag item,
   * showing the level message when that fails; on page 21 it uses the consumable and empties its
   * cell. The cancel button just returns to the list.
   */
  public void useSelectedItem()
  {
    switch (page)
    {

      case 18:
        if (actionCursor == 0)
        {
          boolean usable = false;
          if (equipCursor < 4) {
            usable = equipItem(equipCursor);
          } else {
            usable = equipFromBag(invCursor - invScroll);
          }
          if (!usable)
            showStatusMessage(2);
          else {
            page = 17;
          }
        }
        else
          page = 17;
        break;

      case 21:
        if (actionCursor == 0)
        {
          applyConsumable(slotItems[(itemCursor - itemScroll * 3)] - 1);
          // The absolute cell itemCursor is emptied, then the grid is refilled.
          itemInventory[itemCursor] = 0;
          loadItemSlots(itemScroll * 3);
        }
        page = 20;
        break;
    }

  }

  /**
   * Moves a worn item into the first empty bag cell and removes its bonuses; returns false when
   * the bag is full. Slot 1 also sets weaponLevel to 0.
   */
  public boolean equipItem(int slot)
  {
    boolean ok = false;
    for (int i = 0; i < equipInventory.length; i++)
    {
      if (equipInventory[i] == 0)
      {
        ok = true;
        equipInventory[i] = equipSlots[slot];
        if (slot == 1)
          player.weaponLevel = 0;
        break;
      }
    }
    if (!ok)
    {
      return false;
    }
    applyItemEffect(equipSlots[slot] - 1, -1);
    equipSlots[slot] = 0;
    loadEquipSlots(invScroll);
    return true;
  }

  /**
   * slot is the cell in the 3-cell bag window; equipInventory[invCursor] is the same item in the
   * full bag. Fails only when player.level is below the required level. An occupied slot is
   * swapped: the old item's bonuses come off and it takes the bag cell.
   */
  public boolean equipFromBag(int slot)
  {
    int kind = equipStats[(extraSlots[slot] - 1)][0];
    if (player.level < equipStats[(extraSlots[slot] - 1)][6])
    {
      return false;
    }
    if (equipSlots[kind] == 0)
    {
      equipSlots[kind] = extraSlots[slot];
      equipInventory[invCursor] = 0;
      applyItemEffect(equipSlots[kind] - 1, 1);
    }
    else
    {
      byte savedSlot = equipSlots[kind];
      applyItemEffect(equipSlots[kind] - 1, -1);

      equipSlots[kind] = extraSlots[slot];
      equipInventory[invCursor] = savedSlot;
      applyItemEffect(equipSlots[kind] - 1, 1);
    }
    // Weapons with ids 5..7 set weaponLevel to 1..3; id 6 gives 2.
    if ((kind == 1) && (equipSlots[kind] - 1 >= 5) && (equipSlots[kind] - 1 <= 7))
    {
      player.weaponLevel = ((equipSlots[kind] - 1) - 4);
    }
    loadEquipSlots(invScroll);
    return true;
    }

  /**
   * sign 1 adds an item's bonuses and -1 removes them. Kinds 0, 2 and 3 change maxHp by column 1
   * and defense by column 3; kind 1 changes power by column 2. Id 9 (kind 2) adds 15 maxHp and 35
   * defense.
   */
  public void applyItemEffect(int index, int sign)
  {
    switch (equipStats[index][0])
    {
      case 0:
      case 2:
      case 3:
        player.maxHp += sign * equipStats[index][1];
        player.defense += sign * equipStats[index][3];
    }

    switch (equipStats[index][0])
    {
      case 1:
        player.power += sign * equipStats[index][2];
        break;
    }

  }

  /**
   * Kind 0 restores hp by column 1 and kind 1 mp by column 4, clamped by addHp() and addMp(); id 2
   * restores 60 hp.
   */
  public void applyConsumable(int index)
  {
    switch (itemStats[index][0]){
    case 0:
      addHp(itemStats[index][1]);
      break;
    case 1:
      addMp(itemStats[index][4]);
      break;
    }

  }

  /**
   * Clamps hp to 0..maxHp: hp 90 with maxHp 100 and delta 20 gives 100.
   */
  public void addHp(int delta)
  {
    player.hp += delta;
    if (player.hp > player.maxHp)
    {
      player.hp = player.maxHp;
    } else {
      if (player.hp < 0)
      {
        player.hp = 0;
      }
    }
  }

  /**
   * Clamps mp to 0..maxMp the same way as addHp().
   */
  public void addMp(int delta)
  {
    player.mp += delta;
    if (player.mp > player.maxMp)
    {
      player.mp = player.maxMp;
    } else {
      if (player.mp < 0)
      {
        player.mp = 0;

      }
    }
    }


  /**
   * Puts the item in the first empty cell; returns false when all 36 cells are used.
   */
  public boolean addInventoryItem(byte item)
  {
    for (int i = 0; i < itemInventory.length; i++)
    {
      if (itemInventory[i] == 0)
      {
        itemInventory[i] = item;
        return true;
      }
    }
    return false;
  }

  /**
   * Same for the equipment bag, but without a result: a full bag is left unchanged.
   */
  public void addEquipItem(byte item)
  {
    for (int i = 0; i < equipInventory.length; i++)
    {
      if (equipInventory[i] == 0)
      {
        equipInventory[i] = item;
        break;
      }

    }

  }

  /**
   * Up to level 10 the threshold is 20 * (level + 1), e.g. 80 at level 3. Above that it is
   * nextLevelExp plus a shrinking share of it: at level 15 with nextLevelExp 200 it is
   * 200 + 200 * 5 / 40 = 225. From level 100 on it stays nextLevelExp.
   */
  public int expForLevel(int level)
  {
    if (level <= 10)
    {
      return 20 * (level + 1);
    }
    if (level < 20)
    {
      return player.nextLevelExp + player.nextLevelExp * (20 - level) / 40;
    }
    if (level < 30)
    {
      return player.nextLevelExp + player.nextLevelExp * (30 - level) / 50;
    }
    if (level < 40)
    {
      return player.nextLevelExp + player.nextLevelExp * (40 - level) / 60;
    }
    if (level < 50)
    {
      return player.nextLevelExp + player.nextLevelExp * (50 - level) / 70;
    }
    if (level < 60)
    {
      return player.nextLevelExp + player.nextLevelExp * (60 - level) / 80;
    }
    if (level < 70)
    {
      return player.nextLevelExp + player.nextLevelExp * (70 - level) / 90;
    }
    if (level < 80)
    {
      return player.nextLevelExp + player.nextLevelExp * (80 - level) / 100;
    }
    if (level < 90)
    {
      return player.nextLevelExp + player.nextLevelExp * (90 - level) / 110;
    }
    if (level < 100)
    {
      return player.nextLevelExp + player.nextLevelExp * (100 - level) / 120;
    }
    return player.nextLevelExp;
  }

  /**
   * level is shown on the status screen and experience is compared with the
   * threshold in nextLevelExp. The next threshold is expForLevel() of the level just left.
   */
  public boolean levelUp(int level)
  {
    // Nothing changes until experience reaches nextLevelExp.
    if (player.experience < player.nextLevelExp)
    {
      return false;
    }
    player.nextLevelExp = expForLevel(player.level);
    player.level = (player.level + 1);
    // take equipment bonuses off while the base stats grow
    byte[] savedSlots = new byte[4];
    for (int i = 0; i < 4; i++)
    {
      savedSlots[i] = equipSlots[i];
      if (equipSlots[i] <= 0)
        continue;
      applyItemEffect(equipSlots[i] - 1, -1);
    }

    // Base stats grow by 2 maxHp, 1 power and 1 defense, capped at 200, 150 and 100 before
    // equipment bonuses are added back. hp is set to the base maxHp before the equipment maxHp
    // bonuses return.
    if (level <= 100)
    {
      player.maxHp  += 2;
      player.power  += 1;
      player.defense  += 1;
      if (player.maxHp  > 200)
        player.maxHp = 200;
      if (player.power  > 150)
        player.power = 150;
      if (player.defense > 100)
        player.defense = 100;
      player.hp = player.maxHp;
    }

    for (int i = 0; i < 4; i++)
    {
      if (savedSlots[i] <= 0)
        continue;
      applyItemEffect(savedSlots[i] - 1, 1);
    }
    return true;



  }

  /**
   * Melee check for an actor in state 1. Targets within 30 pixels centre to centre and on screen
   * are tested at nine points on the side the attacker faces: the left half for facings 5 and 7,
   * mostly the right half for 6 and 8. The first hit deals damage and ends the check.
   */
  public void checkActorHit(Sprite actor)
  {

    if ((actor.type > 10) || (actor.dead))
      return;

    if (actor.state == 1)
    {
      int attackerY = actor.posY + actor.frameHeight / 2;
      int attackerX = actor.posX + actor.frameWidth / 2;

      // An attacker of type below 5 checks only targets of type 5..10, and only when its index is
      // 0; attackers of type 5 and above check every actor.
      for (int n = 0; n < actorCount; n++)
      {
        //过滤活动类型
        if (((actor.index != 0) || (actors[n].type < 5) || (actors[n].type > 10)) && (actor.type < 5))
        {
          continue;
        }

        int targetY = actors[n].posY + actors[n].frameHeight / 2;
        int targetX = actors[n].posX + actors[n].frameWidth / 2;

        if ((!actors[n].dead) && (actors[n] != actor) && (Math.abs(attackerY - targetY) <= 30) && (Math.abs(attackerX - targetX) <= 30) && (isActorVisible(actors[n])))
        {
          boolean hitIt = false;
          switch (actor.animState)
          {
            case 5:
            case 7:
              if ((actors[n].isHitAt(actor.posX, actor.posY)) ||
                      (actors[n].isHitAt(actor.posX + actor.frameWidth / 4, actor.posY)) ||
                      (actors[n].isHitAt(actor.posX + actor.frameWidth / 2, actor.posY)) ||
                      (actors[n].isHitAt(actor.posX, actor.posY + actor.frameHeight / 2)) ||
                      (actors[n].isHitAt(actor.posX + actor.frameWidth / 4, actor.posY + actor.frameHeight / 2)) ||
                      (actors[n].isHitAt(actor.posX + actor.frameWidth / 2, actor.posY + actor.frameHeight / 2)) ||
                      (actors[n].isHitAt(actor.posX, actor.posY + actor.frameHeight * 2 / 3)) ||
                      (actors[n].isHitAt(actor.posX + actor.frameWidth / 4, actor.posY + actor.frameHeight * 2 / 3)) ||
                      (actors[n].isHitAt(actor.posX + actor.frameWidth / 2, actor.posY + actor.frameHeight * 2 / 3)))
              {
                // Damage is power minus the target's defense; when that is zero or less a random 3
                // to 7 is dealt instead. Power 20 against defense 12 deals 8.
                int damage = actor.power - actors[n].defense;
                if (damage <= 0)
                  damage = (random.nextInt() >>> 1) % 5 + 3;
                actors[n].hp -= damage;
                hitIt = true;
              }
              break;
            case 6:
            case 8:
              if ((actors[n].isHitAt(actor.posX + actor.frameWidth / 2, actor.posY)) ||
                      (actors[n].isHitAt(actor.posX + actor.frameWidth * 3 / 4, actor.posY)) ||
                      (actors[n].isHitAt(actor.posX + actor.frameWidth, actor.posY)) ||
                      (actors[n].isHitAt(actor.posX, actor.posY + actor.frameHeight / 2)) ||
                      (actors[n].isHitAt(actor.posX + actor.frameWidth * 3 / 4, actor.posY + actor.frameHeight / 2)) ||
                      (actors[n].isHitAt(actor.posX + actor.frameWidth, actor.posY + actor.frameHeight / 2)) ||
                      (actors[n].isHitAt(actor.posX, actor.posY + actor.frameHeight * 2 / 3)) ||
                      (actors[n].isHitAt(actor.posX + actor.frameWidth * 3 / 4, actor.posY + actor.frameHeight * 2 / 3)) ||
                      (actors[n].isHitAt(actor.posX + actor.frameWidth, actor.posY + actor.frameHeight * 2 / 3)))
              {
                int damage = actor.power - actors[n].defense;
                if (damage <= 0)
                  damage = (random.nextInt() >>> 1) % 5 + 3;
                actors[n].hp -= damage;
                hitIt = true;
              }
              break;
          }

          if (hitIt)
          {
            // A kill is hp below 0: hp is set to 0 and page 40 opens, and when the attacker is the
            // player with type 0 or 2, rewardPlayer() runs.
            if (actors[n].hp < 0)
            {
              actors[n].hp = 0;
              page = 40;
              if ((actor == player) && ((actor.type == 0) || (actor.type == 2)))
              {
                rewardPlayer(actors[n]);
              }
            }
            else
            {
              // A surviving target records the attacker's power as its damage; hurtTimer restarts
              // only once it has reached 20.
              actors[n].damage = actor.power;
              if (actors[n].hurtTimer >= 20)
                actors[n].hurtTimer = 0;
            }
            return;
          }
        }
        // non-player attackers only check the first candidate
        if (actor != player)
          return;
      }

    }
  }

  /**
   * The defeated actor's defense is added to experience. One roll of 0 to 4 gives gold (0), a
   * consumable (1), equipment (2) or nothing (3 and 4). A level-up message replaces the loot text,
   * and textTimer is restarted only when there is text to show.
   */
  public void rewardPlayer(Sprite who)
  {
    boolean leveledUp = false;
    player.experience += who.defense;
    int roll = Math.abs(random.nextInt()) % 5;
    if (roll == 0)
    {
      // Gold is a tenth of the defeated actor's power: power 45 gives 4.
      player.gold += who.power / 10;
      player.text = new StringBuffer().append("得到金币 ").append(who.power / 10).toString();
    }
    else if (roll == 1)
    {
      // Drops are stored as id + 1, so consumable id 3 goes into the bag as 4.
      int idx = Math.abs(random.nextInt()) % consumableIds.length;
      if (addInventoryItem((byte)(consumableIds[idx] + 1)))
      {
        player.text = new StringBuffer().append("得到").append(consumableTable[consumableIds[idx]][0]).toString();
      }
      else
      {
        player.text = "箱子已满！";
      }
    }
    else if (roll == 2)
    {
      int idx = Math.abs(random.nextInt()) % dropIds.length;
      addEquipItem((byte)(dropIds[idx] + 1));
      player.text = new StringBuffer().append("得到").append(itemTable[dropIds[idx]][1]).toString();
    }
    if (levelUp(player.level))
    {
      leveledUp = true;
      player.text = new StringBuffer().append("升级到").append(player.level).append("级").toString();
    }
    if ((roll > 2) && (!leveledUp))
    {
      return;
    }
    if (player.textTimer >= 20)
    {
      player.textTimer = 0;
    }
  }

  /**
   * Returns false while the player's centre on screen has not reached the screen middle in that
   * direction, so moveOrScroll() moves the player rather than the camera. Direction 3 needs
   * centreX at or past the middle, 4 at or before it, 1 centreY at or past it, and 2 at or before
   * it; other codes return true.
   */
  public boolean checkDirection(int direction)
  {
    int centerX = player.screenX + player.frameWidth / 2;
    int centerY = player.screenY + player.frameHeight / 2;
    int middleX = screenWidth / 2;
    int middleY = screenHeight / 2;
    if (direction == 3)
    {
      if (centerX < middleX)
        return false;
    }
    else if (direction == 4)
    {
      if (centerX > middleX)
        return false;
    }
    else if (direction == 1)
    {
      if (centerY < middleY)
        return false;
    }
    else if ((direction == 2) &&
      (centerY > middleY))
      return false;

    return true;
  }

  /**
   * Linear search of the actors in use; returns null for a negative or unknown index.
   */
  public Sprite findActorByIndex(int index)
  {
    if (index < 0)
    {
      return null;
    }
    for (int i = 0; i < actorCount; i++)
    {
      if (actors[i].index == index)
        return actors[i];
    }
    return null;
  }

  /**
   * Exact, case-sensitive match on the actor's name; the script callers pass lower-cased text.
   */
  public Sprite findActorByName(String name)
  {
    if (name == null)
    {
      return null;
    }
    for (int i = 0; i < actorCount; i++)
    {
      if (actors[i].name.compareTo(name) == 0)
        return actors[i];
    }
    return null;
  }

  /**
   * Scrolls by delta vertically or 2 * delta horizontally and clamps to the map, keeping cameraY
   * between screenHeight - mapRows * tileHeight and 0 and cameraX likewise. Returns false when
   * already at the limit, so the caller moves the player instead; codes other than 1..4 return
   * true.
   */
  public boolean moveCamera(int direction, int delta)
  {
    switch (direction)
    {
      case 1:
        if (cameraY - delta > screenHeight - mapRows * tileHeight - delta)
        {
          cameraY -= delta;
          if (cameraY < screenHeight - mapRows * tileHeight)
          {
            cameraY = (screenHeight - mapRows * tileHeight);
          }
          return true;
        }
        return false;
      case 2:
        if (cameraY < 0)
        {
          cameraY += delta;
          if (cameraY > 0)
          {
            cameraY = 0;
          }
          return true;
        }
        return false;
      case 3:
        if (cameraX > screenWidth - mapColumns * tileWidth)
        {
          cameraX -= 2 * delta;
          if (cameraX < screenWidth - mapColumns * tileWidth)
            cameraX = (screenWidth - mapColumns * tileWidth);
          return true;
        }
        return false;
      case 4:
        if (cameraX < 0)
        {
          cameraX += 2 * delta;
          if (cameraX > 0)
            cameraX = 0;
          return true;
        }
        return false;
    }
    return true;
  }

  /**
   * Resets the camera and player, then replays steps through moveOrScroll(): each code 3 step
   * covers 2 * moveSpeed pixels and each code 1 step moveSpeed. Tile (5, 3) with 16-pixel tiles
   * and moveSpeed 2 takes 80 / 4 = 20 steps of code 3, then 48 / 2 = 24 of code 1.
   */
  public void walkTo(int tileX, int tileY)
  {
    cameraY = 0;
    cameraX = 0;
    player.reset();
    for (int i = 0; i < tileX * tileWidth; i += 2 * player.moveSpeed)
      moveOrScroll(3);
    for (int i = 0; i < tileY * tileHeight; i += player.moveSpeed)
      moveOrScroll(1);
  }

  // scroll the camera while the player is centred, otherwise move the player on screen
  private void moveOrScroll(int dirCode)
  {
    // When the camera moves, player.nudge() is called with the same code; otherwise player.move()
    // gets the screen bounds.
    if (checkDirection(dirCode))
    {
      if (moveCamera(dirCode, player.moveSpeed))
      {
        player.nudge(dirCode);
      }
      else
      {
        player.move(dirCode, 0, 0, screenWidth, screenHeight);
      }
    }
    else
    {
      player.move(dirCode, 0, 0, screenWidth, screenHeight);
    }
  }

  /**
   * Moves by the facing in animState when canMove is set: 1 and 2 change posY by moveSpeed, and 3
   * and 4 change posX by twice that, the same steps canActorMove() tests.
   */
  public void moveActorIfFree(Sprite actor)
  {
    if (actor == null) {
      return;
    }

    if (actor.canMove)
    {
      switch (actor.animState)
      {
        case 1:
          actor.posY -= actor.moveSpeed;
          break;
        case 2:
          actor.posY += actor.moveSpeed;
          break;
        case 3:
          actor.posX -= 2 * actor.moveSpeed;
          break;
        case 4:
          actor.posX += 2 * actor.moveSpeed;
          break;
      }
    }
  }

//行走判断——确认碰撞
  public boolean canActorMove(Sprite actor)
  {
    // Tests one step in the animState direction. It returns false if the frame would leave the map
    // or if any of nine points of the moved hit box (corners, edge midpoints and centre) is on an
    // unwalkable cell; otherwise true.
    hitSide = -1;
    blockedByTile = false;
    touchedPlayer = false;

    // futureX and futureY are the moved hit-box corner; nextX and nextY are the moved frame origin
    // for the map-bounds test.
    int  futureX = actor.posX + actor.hitX;
    int futureY = actor.posY + actor.hitY;
    int nextX = actor.posX;
    int nextY = actor.posY;

    switch (actor.animState)
    {
      case 1:
        futureY -= actor.moveSpeed;
        nextY -= actor.moveSpeed;
        break;
      case 2:
        futureY += actor.moveSpeed;
        nextY += actor.moveSpeed;
        break;
      case 3:
        futureX -= 2 * actor.moveSpeed;
        nextX -= 2 * actor.moveSpeed;
        break;
      case 4:
        futureX += 2 * actor.moveSpeed;
        nextX += 2 * actor.moveSpeed;
        break;
    }
    // Map bounds use the full frame: at posX 0 a code 3 step fails, as does any step that puts the
    // frame's right edge on or past mapColumns * tileWidth.
    if ((nextX < 0) || (nextY < 0) || (nextX + actor.frameWidth >= mapColumns * tileWidth) || (nextY + actor.frameHeight >= mapRows * tileHeight))
    {
        if (actor.index == 0) {
        hitActorIndex = -1;
      }
      return false;
    }

        //判断tile碰撞
        hitSide = 0;
        // A point's cell is its pixel position divided by the tile size: (37, 50) with 16-pixel
        // tiles is column 2, row 3.
        if (!isWalkable((futureX + actor.hitW / 2) / tileWidth, futureY / tileHeight))
            {blockedByTile = true;
        return false;
      }

      if (!isWalkable((futureX + actor.hitW / 2) / tileWidth, (futureY + actor.hitH) / tileHeight))
            {
        blockedByTile = true;
        return false;
        }

      if (!isWalkable(futureX / tileWidth, (futureY + actor.hitH / 2) / tileHeight))
            {
        blockedByTile = true;
        return false;
      }

      if (!isWalkable((futureX + actor.hitW) / tileWidth, (futureY + actor.hitH / 2) / tileHeight))
            {
        blockedByTile = true;
        return false;
      }

      if (!isWalkable(futureX / tileWidth, futureY / tileHeight))
            {
        blockedByTile = true;
        return false;
      }

      if (!isWalkable((futureX + actor.hitW) / tileWidth, futureY / tileHeight))
            {
        blockedByTile = true;
        return false;
      }

      if (!isWalkable((futureX + actor.hitW) / tileWidth, (futureY + actor.hitH) / tileHeight))
            {
        blockedByTile = true;
        return false;
      }

      if (!isWalkable(futureX / tileWidth, (futureY + actor.hitH) / tileHeight))
            {
        blockedByTile = true;
        return false;
      }

      if (!isWalkable((futureX + actor.hitW / 2) / tileWidth, (futureY + actor.hitH / 2) / tileHeight))
            {
        blockedByTile = true;
        return false;
      }

            // Overlap with other actors within two tiles never makes this return false; it only
            // records the contact. When the mover has controlled == 1 (the player) and touches a
            // living actor, that actor's script is loaded; when another actor touches
            // actors[0], touchedPlayer is set.
            boolean touching = false;
      for (int ti = 0; ti < actorCount; ti++)
      {
        if (!actors[ti].dead && isActorVisible(actors[ti]))
        {
          int dx = Math.abs(actors[ti].posX - actor.posX) / tileWidth;
          int dy = Math.abs(actors[ti].posY - actor.posY) / tileHeight;
                    // Only other actors within two tiles on both axes are compared, checking five
                    // points of the mover's moved hit box.
                    if ((actors[ti].index != actor.index) && (dx < 2) && (dy < 2)) {
                        if (actors[ti].containsPoint(futureX, futureY)) {
             touching = true;
            }else if (actors[ti].containsPoint(futureX + actor.hitW, futureY))
            {
             touching = true;
            }else if (actors[ti].containsPoint(futureX, futureY + actor.hitH))
            {
              touching = true;
            }else if (actors[ti].containsPoint(futureX + actor.hitW, futureY + actor.hitH))
            {
              touching = true;
            }
             else if (actors[ti].containsPoint(futureX + actor.hitW / 2, futureY + actor.hitH / 2))
            {
              touching = true;
            }

              if (touching) {
                    // the player touching a living actor runs its script
                    if ((actor.controlled == 1) && (actors[ti].hp > 0)) {
                        hitActorIndex = actors[ti].index;
                         // A fresh archive of packPath is opened for each touching step;
                         // loadScript() replaces the running commands and sets mode 3, and a null
                         // or blank script name returns without changing them.
                         loadScript(new ResourceArchive(packPath), actors[ti].script);
                    } else if ((actor.controlled != 1) && (ti == 0) && (actor.hp > 0)) {
                   touchedPlayer = true;
                      hitActorIndex = actor.index;
              }
                }
          }
        }
      }
          return true;
        }

}
