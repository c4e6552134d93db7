/*
 * Runs the title screens as one state machine keyed on GameScreen.screenState: the sound prompt
 * (0), the confirm dialog (8), the main menu (21), help and about (78/79), settings (80), the
 * credits scroll (81/82), the recommendation screen (93) and the save slots (122). The paint,
 * update and onKeyPressed methods each switch on that value, and key handlers move between screens
 * by assigning it. They hand control back to the canvas by setting canvas.nextState.
 * showSoundPrompt must run first so state 0 has its image, and a key there calls initMenu, which
 * loads the menu images and starts the intro. The static fields helpLines, helpIndex, savedState,
 * settingsRow and animTick are shared by the static painters and key handlers, alongside many
 * GameScreen statics.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 标题菜单屏幕类
 * 此类管理显示在标题屏幕上的所有功能和屏幕,
 * 如开始菜单、关于屏幕和帮助。
 * 按键码：-1 上，-2 下，-3 左，-4 右，-5 确认，-6 左软键，-7 右软键，其余为数字键。
 */
public final class MainMenu implements Screen {

    /**
     * Does nothing; setup happens in showSoundPrompt, initMenu and enterMainMenu instead.
     */
    public final void onShow() {
    }

    // 最大音量设置
    private static int maxVolume = 100;  
    // 帮助屏幕的当前文本行
    static String[] helpLines = null;  
    // 帮助屏幕的当前显示行索引
    static int helpIndex;  
    // 保存当前屏幕状态，用于返回
    private static int savedState;  
    // 设置屏幕的光标行（0 为音量，1 为返回）
    private static int settingsRow;  
    // 主菜单实例
    static MainMenu instance = null;  
    // 全局动画滴答计时器
    static int animTick = 0;  
    // 背景滚动位置
    private int scrollX;  
    // 主菜单动画的当前阶段
    private int phase = 0;  
    // 开场动画实例
    private Animation explosionAnim = null;  
    // 当前选中项索引
    private int selection;  
    // 主菜单经过时间
    private int tick;  
    // 主菜单动画的当前帧
    private int frameCount;  
    // 过渡动画的计数器
    private int countdown;  
    // 滚动文本的y坐标
    private int scrollPos;  
    // 声音提示屏幕的图像
    private Image soundPromptImage = null;  
    /**
     * Number of main menu entries, 6 or 7; selection wraps inside 0 to optionCount - 1.
     */
    private int optionCount;  
    private int spacing;  
    // 推荐文本的y坐标
    private int textY = 0;  
    // 用于绘制背景的主菜单图像数组
    private Image[] menuImages;  
    // 游戏画布实例
    private GameCanvas canvas;  
    // 推荐项目列表
    static String[] menuItems = null;  
    // 从文本打开的URL数组
    static String[] menuUrls = null;  
    // 从文本打开的文本数组
    static String[] menuTexts = null;  
    // 打开的当前URL
    private String url = "";  
    // 文本分割成行
    private String[] textLines = null;
    
    /**
     * 获取MainMenu的单例实例
     *
     * @param c 游戏画布
     * @return MainMenu的唯一实例
     */
    public static MainMenu getInstance(GameCanvas c) {
        // Created lazily; once an instance exists the canvas argument is ignored until release
        // clears instance.
        if (instance == null) {
            instance = new MainMenu(c);
        }
        return instance;
    }

    /**
     * 处理帮助屏幕的键盘输入
     *
     * @param key 按下的键码
     */
    static void handleHelpKey(int key) {
        // Any of the four leave keys restores savedState and clears noticeText and helpLines, so
        // the next open wraps fresh text. Down and 8 wrap the last line back to 0, and up and 2
        // wrap 0 to the last line; for example, with 5 lines, down at index 4 gives 0. While
        // helpLines is still null (before the first paint), scrolling is ignored.
        switch (key) {
            case -7:
            case -6:
            case -5:
            case 53:
                // 返回之前的屏幕
                GameScreen.noticeText = null;
                helpLines = null;
                GameScreen.screenState = savedState;
                break;

            case -2:
            case 56:
                // 如果帮助行不为空，增加索引
                if (helpLines != null) {
                    if (++helpIndex > helpLines.length - 1) {
                        helpIndex = 0;
                    }
                }
                break;

            case -1:
            case 50:
                // 如果帮助行不为空，减少索引
                if (helpLines != null) {
                    if (--helpIndex < 0) {
                        helpIndex = helpLines.length - 1;
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * 根据当前屏幕状态处理按键
     *
     * @param key 按下的键码
     */
    public final void onKeyPressed(int key) {
        // Routes the key to the handler of whichever title screen screenState currently names.
        switch (GameScreen.screenState) {
            case 0: {
                // 声音提示屏幕：-6 开启声音，其余确认键关闭声音
                switch (key) {
                    case -7:
                    case -5:
                    case 53:
                        // GameScreen.volume is set here, so 0 starts the menu silent and 40 starts it
                        // at volume 40.
                        GameScreen.volume = 0;
                        initMenu();
                        break;
                    // The left soft key turns sound on at 40, which paintSettings shows as two
                    // filled bars.
                    case -6:
                        GameScreen.volume = 40;
                        initMenu();
                        break;
                }
            }
            return;

            case 8: {
                // 确认对话框
                switch (key) {
                    case -7:
                        // 取消并回到之前的屏幕
                        GameScreen.screenState = GameScreen.noticeId;
                        break;

                    case -6:
                    case -5:
                    case 53:
                        // confirmed is set before the earlier screen handles the key. handleSaveKey
                        // then starts a new game in slot 0 instead of asking again about an empty
                        // slot.
                        GameScreen.confirmed = true;
                        // 交给之前的屏幕处理
                        switch (GameScreen.noticeId) {
                            case 21:
                                handleMainMenuKey(key);
                                break;
                            case 122:
                                handleSaveKey(key);
                                break;
                        }
                        return;
                }
            }
            return;

            case 21: {
                // 主菜单的键盘输入
                handleMainMenuKey(key);
            }
            return;

            case 78:
            case 79: {
                // 帮助和关于屏幕的键盘输入
                handleHelpKey(key);
                return;
            }

            case 80: {
                // 设置的键盘输入
                handleSettingsKey(key);
                return;
            }

            // The right soft key only exits. The confirm keys exit first and then ask the platform
            // to open url, and a ConnectionNotFoundException from that request is ignored.
            case 93: {
                // 推荐屏幕的键盘输入
                switch (key) {
                    case -7:
                        try {
                            canvas.exit();  // 退出
                        } catch (Exception e) {
                            return;
                        }
                        break;

                    case -6:
                    case -5:
                    case 53:
                        try {
                            canvas.exit();  // 退出
                        } catch (Exception e) {
                        }

                        try {
                            this.canvas.midlet.platformRequest(this.url);
                        } catch (ConnectionNotFoundException e) {
                        }
                        break;
                }
                break;
            }

            case 122: {
                // 存档屏幕的键盘输入
                handleSaveKey(key);
                return;
            }
        }
    }

    /**
     * 处理存档屏幕的键盘输入
     *
     * @param key 按下的键码
     */
    private void handleSaveKey(int key) {
        // Resetting the offset makes the newly selected slot's description start scrolling from
        // its top.
        animTick = 0;

        // The slot cycles through 0 to 2: right, down, 6 and 8 go forward with 2 wrapping to 0;
        // left, up, 2 and 4 go back with 0 wrapping to 2.
        switch (key) {
            case -4:
            case -2:
            case 54:
            case 56:
                GameScreen.saveSlot = GameScreen.saveSlot + 1;
                if (GameScreen.saveSlot >= 3) {
                    GameScreen.saveSlot = 0;
                }
                break;

            case -3:
            case -1:
            case 50:
            case 52:
                GameScreen.saveSlot = GameScreen.saveSlot - 1;
                if (GameScreen.saveSlot < 0) {
                    GameScreen.saveSlot = 2;
                }
                break;

            case -7:
                // Backing out to the main menu also resets the slot, so the next visit starts at
                // slot 0.
                GameScreen.saveSlot = 0;
                GameScreen.screenState = 21;
                break;

            case -6:
            case -5:
            case 53:
                // An empty description means the slot has no save, because loadSaves resets every
                // slot to "" before reading. The first press asks through askConfirm.
                // Confirming that dialog comes back here with confirmed set.
                if (GameScreen.slotNames[GameScreen.saveSlot].equals("")) {
                    if (!GameScreen.confirmed) {
                        GameScreen.askConfirm("没有记录，是否开始新游戏？");
                    } else {
                        // The new game is forced into slot 0, and confirmed is cleared so a later
                        // press on an empty slot asks again.
                        GameScreen.saveSlot = 0;
                        GameScreen.confirmed = false;
                        GameScreen.loadProgress = 0;
                        this.canvas.nextState = 0;
                    }
                } else {
                    // A slot with a description sets canvas.nextState to 10 and keeps saveSlot at
                    // the chosen slot.
                    canvas.nextState = 10;
                }
                break;
        }
    }

    /**
     * 处理主菜单屏幕的键盘输入
     *
     * @param key 按下的键码
     */
    private void handleMainMenuKey(int key) {
        // Keys are ignored until the intro and curtain have finished and phase has reached 2.
        if (phase != 2) {
            return;
        }

        // For example, with optionCount 7, moving right from selection 6 gives 0, and moving left
        // from 0 gives 6.
        switch (key) {
            case -4:
            case -2:
            case 54:
            case 56:
                selection++;
                if (selection >= optionCount) {
                    selection = 0;
                }
                break;

            case -3:
            case -1:
            case 50:
            case 52:
                selection--;
                if (selection < 0) {
                    selection = optionCount - 1;
                }
                break;

            case -6:
            case -5:
            case 53:
                // The selection number picks the action here, while paintMainMenu swaps rows 0 and
                // 1 when choosing the button image.
                switch (selection) {
                    case 0: // 继续
                    {
                        // This fills slotNames, which state 122 draws. The return value is not
                        // used here.
                        loadSaves();  // 重新加载保存信息
                        GameScreen.screenState = 122;
                        GameScreen.saveSlot = 0;
                        return;
                    }

                    case 1: // 开始游戏
                    {
                        GameScreen.saveSlot = 0;  // 从插槽 0 开始游戏
                        // slotNames are refreshed before nextState hands control to the canvas.
                        loadSaves();
                        GameScreen.loadProgress = 0;
                        this.canvas.nextState = 0;
                        break;
                    }

                    case 2: // 设置
                    {
                        // The current state (21) is passed so that leaving settings comes back to
                        // the menu.
                        openSettings(GameScreen.screenState);
                        break;
                    }

                    case 3: // 帮助
                    {
                        showHelp(this.canvas);
                        break;
                    }

                    case 4: // 关于
                    {
                        // For text containing "x@about=Ver 1\r\ny", valueStart points at the '='
                        // and noticeText becomes "Ver 1"; the marker and a following CRLF must
                        // both be present.
                        savedState = GameScreen.screenState;
                        String marker = "@about=";
                        String text = canvas.readText("/tt");
                        // 取 "@about=" 之后到行尾的文本
                        int start = text.indexOf(marker, 0);
                        int valueStart = text.indexOf("=", start);
                        GameScreen.noticeText = text.substring(valueStart + 1, text.indexOf("\r\n", valueStart));
                        GameScreen.screenState = 79;
                        helpLines = null;
                        return;
                    }

                    case 5: // 推荐内容
                    {
                        // With no recommendation loaded, the entry exits straight away.
                        if (menuItems == null || menuItems.length <= 0) {
                            // 没有推荐内容时直接退出
                            canvas.exit();
                        } else {
                            // 随机选择一条推荐
                            int count = menuItems.length;
                            // The index comes from Drawing.randomInt with count as its bound and
                            // is used for both url and menuTexts.
                            int index = Drawing.randomInt(GameScreen.random, count);

                            // 设置推荐文本的位置
                            textY = GameCanvas.screenHeight;
                            url = menuUrls[index];

                            // 格式化推荐文本
                            String content = menuTexts[index];
                            // A 5 px margin on each side matches the x of 5 used when paint draws
                            // these lines.
                            int wrapWidth = GameCanvas.screenWidth - 10;

                            // The width of one full-width glyph is passed as the character width
                            // that wrapText uses.
                            int charWidth = GameScreen.screen.font.stringWidth("一");
                            textLines = Drawing.wrapText(content, wrapWidth, charWidth);

                            GameScreen.screenState = 93;
                        }
                        break;
                    }

                    case 6: // 打开链接
                    {
                        try {
                            // This entry is reachable only when the constructor set optionCount to
                            // 7.
                            this.canvas.midlet.platformRequest(GameCanvas.linkUrl);
                        } catch (ConnectionNotFoundException e) {
                        }
                    }
                }
                break;
        }
    }

    /**
     * 从保存槽加载信息
     *
     * @return 当前存档槽有记录时为 true
     */
    private static boolean loadSaves() {
        // Each of Game0 to Game2 is opened with create set to true, and a store that has any
        // records counts as a save; each store is closed on both branches. Then all three
        // descriptions are reset to "" and read as three UTF strings from record 1 of the save
        // store. The result reports whether the current slot's store had records, and any
        // exception from the outer block yields false.
        try {
            boolean found = true;
            int[] savedSlots = {0, 0, 0};  // 保存记录数量

            RecordStore store = null;

            // 打开并获取保存游戏记录
            store = RecordStore.openRecordStore(GameCanvas.recordPrefix + "Game0", true);

            int count = store.getNumRecords();
            if (count > 0) {
                store.closeRecordStore();
                store = null;
                savedSlots[0]++;
            }
            if (savedSlots[0] == 0) {
                store.closeRecordStore();
            }

            store = RecordStore.openRecordStore(GameCanvas.recordPrefix + "Game1", true);
            count = store.getNumRecords();
            if (count > 0) {
                store.closeRecordStore();
                store = null;
                savedSlots[1]++;
            }
            if (savedSlots[1] == 0) {
                store.closeRecordStore();
            }

            store = RecordStore.openRecordStore(GameCanvas.recordPrefix + "Game2", true);
            count = store.getNumRecords();
            if (count > 0) {
                store.closeRecordStore();
                store = null;
                savedSlots[2]++;
            }
            if (savedSlots[2] == 0) {
                store.closeRecordStore();
            }

            // 清空存档描述
            for (byte i = 0; i < 3; i++) {
                GameScreen.slotNames[i] = "";
            }

            // 加载存档描述
            store = RecordStore.openRecordStore(GameCanvas.recordPrefix + "save", true);
            try {
                // 读取保存记录
                byte[] bytes = store.getRecord(1);
                ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
                DataInputStream dataInput = new DataInputStream(stream);

                for (byte i = 0; i < 3; i++) {
                    String heroName = dataInput.readUTF();
                    GameScreen.slotNames[i] = heroName;
                }

                store.closeRecordStore();
            } catch (Exception e) {
                store.closeRecordStore();
            }

            // 当前槽有记录时返回 true
            if (savedSlots[GameScreen.saveSlot] != 1) {
                found = false;
            }
            return found;

        } catch (Exception e) {
            // 出错时视为没有记录
            return false;
        }
    }

    /**
     * 按键释放时不做处理
     *
     * @param keyCode 释放的键码
     */
    public final void onKeyReleased(int keyCode) {
    }

    /**
     * 打开帮助屏幕
     */
    static void showHelp(GameCanvas canvas) {
        // The current state is saved so handleHelpKey can return to it. helpLines is nulled so
        // paintHelp wraps the new text, and page is set back to 1.
        savedState = GameScreen.screenState;
        String path = "help";
        String text = canvas.readText(path);
        String message = text.substring(0, text.length());
        GameScreen.noticeText = message;
        GameScreen.screenState = 78;
        helpLines = null;
        GameScreen.page = 1;
    }

    /**
     * 绘制帮助屏幕
     */
    static void paintHelp(Graphics g) {
        // The panel is 176 by 208 and centred; for example, a 240 by 320 screen gives boxX 32 and
        // boxY 56.
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        int boxW = 88 << 1;
        int boxH = 104 << 1;
        int boxX = (width - boxW) >> 1;
        int boxY = (height - boxH) >> 1;
        int titleY = 0;
        int lineHeight = GameCanvas.font.getHeight();
        GameScreen.drawPanel(g, boxX, boxY, boxW, boxH);

        GameScreen.drawFrame(g, boxX + 18, boxY + 45, 140, 149);

        // 根据屏幕状态绘制帮助标题或关于标题
        String title = (GameScreen.screenState == 78) ?
            "游戏帮助" : "关于游戏";
        titleY = boxY + 15;
        int titleX = (width - 108) / 2;
        GameScreen.drawTabHeader(g, titleX, titleY, title);

        // 初始化帮助消息的行
        if (helpLines == null) {
            // Wrapping is done lazily on the first paint after showHelp or the about entry. It
            // drops the first character of noticeText, wraps to 136 px and resets the scroll to
            // the top.
            String textToWrap = GameScreen.noticeText.substring(1, GameScreen.noticeText.length());  // 去掉第一个字符
            int charWidth = GameScreen.screen.font.stringWidth("一");  // 获取字符宽度
            helpLines = Drawing.wrapText(textToWrap, 136, charWidth);  // 包装文本
            helpIndex = 0;  // 重置索引
        }

        // 绘制滚动箭头
        if (helpIndex > 0) {
            // animTick / 6 % 2 flips between 0 and 1 every 6 ticks, making each arrow bob by one
            // pixel. The up arrow shows only when lines lie above, and the down arrow only when
            // more lie below.
            Drawing.drawRegion(g, GameScreen.uiImages[21], 0, 0, 6, 10, 5, boxX + 81, boxY + 42 - 7 + animTick / 6 % 2, 0);
        }
        if (helpIndex < helpLines.length - 1) {
            Drawing.drawRegion(g, GameScreen.uiImages[21], 0, 0, 6, 10, 6, boxX + 81, boxY + 208 - 10 - animTick / 6 % 2, 0);
        }

        // 绘制帮助文本
        int rows = 149 / lineHeight;  // 显示的行数
        int spare = 205 - rows * lineHeight;  // 偏移量
        g.setColor(0x000000);  // 设置颜色为黑色
        for (int i = 0; i < rows; i++) {
            // Guards the last page, where fewer than rows lines remain.
            if (helpIndex + i < helpLines.length) {
                Drawing.drawText(g, helpLines[helpIndex + i], boxX + 20, boxY + 20 + i * lineHeight + spare / 2, 0, GameScreen.screen.font);
            }
        }
        GameScreen.paintArrows(g, true, true);
    }

    /**
     * 绘制标题屏幕
     */
    public final void paint(Graphics g) {
        // Draws whichever title screen screenState names; states without a case draw nothing here.
        switch (GameScreen.screenState) {
            case 0: {
                // 声音提示屏幕
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(0x49447C);
                int lineHeight = GameCanvas.font.getHeight();
                // The subtraction binds tighter than the shift, so this is (screenWidth -
                // imageWidth) >> 1 and centres the image. For example, 240 and 100 give x = 70.
                // The image is loaded by showSoundPrompt, which must run before state 0 is painted.
                g.drawImage(soundPromptImage, GameCanvas.screenWidth - soundPromptImage.getWidth() >> 1,
                        GameCanvas.screenHeight - soundPromptImage.getHeight() >> 1, 0);
                // The left label matches the -6 key that turns sound on, the right label matches
                // -7, and the centred default label matches -5 and 53, which both turn sound off.
                g.drawString("是", 0, GameCanvas.screenHeight - lineHeight, 0);
                String no = "否";
                g.drawString(no, GameCanvas.screenWidth - GameCanvas.font.stringWidth(no),
                        canvas.getHeight() - lineHeight, 0);
                String defaultNo = "默认否";
                // Like the image above, this is (screenWidth - textWidth) >> 1, which centres the
                // label.
                g.drawString(defaultNo, GameCanvas.screenWidth - GameCanvas.font.stringWidth(defaultNo) >> 1,
                        GameCanvas.screenHeight - lineHeight, 0);
                break;
            }

            case 7:
                GameScreen.drawDialog(g);
                break;
                
            case 8:
                GameScreen.drawDialog(g);
                break;

            case 15:
                // A new GameScreen is constructed on every paint of state 15 just to draw the
                // loading view.
                new GameScreen(canvas).paintLoading(g);
                break;

            case 21:
                paintMainMenu(g);
                break;

            case 78:
            case 79:
                paintHelp(g);
                break;

            case 80:
                paintSettings(g);
                break;

            // Credits screen. countdown runs the opening bars first, then the shared helpLines
            // scroll upward, and scrolling ends by handing control to the canvas.
            case 81:
            case 82: {
                int originalColor = g.getColor();
                g.setColor(0x000000);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                int lineHeight = GameCanvas.font.getHeight();

                int textWidth = GameCanvas.screenWidth - 10;  // 文本宽度
                // columns is the number of 10 px columns, rounded up. For example, a width of 176 gives
                // 18.
                int columns = GameCanvas.screenWidth / 10;
                if (GameCanvas.screenWidth % 10 != 0) {
                    columns++;
                }

                // Each paint draws a 5 px tall bar countdown px wide at the start of every 10 px
                // column and then stops; starting from 10 this takes 11 paints.
                if (countdown >= 0) {
                    for (int i = 0; i < columns; i++) {
                        g.fillRect(i * 10, 0, countdown, 5);  // 绘制开场横条
                    }
                    countdown--;
                    break;
                }

                int clipHeight = GameCanvas.screenHeight - 5;  // 剪切区域的高度
                int textX = (GameCanvas.screenWidth - textWidth) >> 1;  // 文本的x位置
                // Drawing is skipped once scrollPos reaches -900, but the position still moves and
                // the end check below still runs.
                if (scrollPos > -900) {
                    g.setClip(0, 5, GameCanvas.screenWidth, clipHeight);  // 绘制文本的剪切区域
                    g.setColor(255, 255, 255);
                    for (int i = 0; i < helpLines.length; i++) {
                        // Only lines whose y falls between 5 - lineHeight and screenHeight +
                        // lineHeight are drawn, inside a clip that excludes the top 5 px bar.
                        if (scrollPos + i * lineHeight > 5 - lineHeight && scrollPos + i * lineHeight < GameCanvas.screenHeight + lineHeight) {
                            g.drawString(helpLines[i], textX, scrollPos + i * lineHeight, 0);
                        }
                    }
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);  // 重置剪切
                }
                scrollPos -= 2;  // 移动文本
                // 文本滚出屏幕后交给画布切换状态
                if (scrollPos < 5 - helpLines.length * lineHeight) {
                    helpLines = null;
                    canvas.nextState = 1;
                    canvas.returnState = 21;
                }
                GameScreen.paintArrows(g, true, true);
                g.setColor(originalColor);
                break;
            }

            case 83:
                break;

            // Black bands over the top 60 px and the bottom line hide the scrolling text there,
            // leaving the soft key labels readable. "去看看" matches the -6 key that opens url, and
            // "退出" matches -7.
            case 93: {
                // 推荐屏幕
                int originalColor = g.getColor();
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(255, 255, 255);
                int lineHeight = GameCanvas.font.getHeight();
                for (int i = 0; i < textLines.length; i++) {
                    g.drawString(textLines[i], 5, textY + i * lineHeight, 0);
                }
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, GameCanvas.screenWidth, 60);
                g.fillRect(0, GameCanvas.screenHeight - lineHeight, GameCanvas.screenWidth, lineHeight);
                g.setColor(255, 255, 255);
                g.drawString("去看看", 0, GameCanvas.screenHeight - lineHeight, 0);
                g.drawString("退出", GameCanvas.screenWidth - GameCanvas.font.stringWidth("退出"),
                        GameCanvas.screenHeight - lineHeight, 0);
                g.setColor(originalColor);
                break;
            }

            case 122:
                paintSaveSlots(g);
                break;
        }
    }

    /**
     * 绘制保存槽信息
     */
    static void paintSaveSlots(Graphics g) {
        // 绘制顶部导航
        GameScreen.paintTop(g);

        // Three 132 by 41 frames are spaced 46 px apart inside the centred 176 by 208 panel, and
        // the selected one gets two extra outlines.
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        int lineHeight = GameCanvas.font.getHeight();
        int boxW = 88 << 1;
        int boxH = 104 << 1;
        int boxX = (width - boxW) >> 1;
        int boxY = (height - boxH) >> 1;
        int tabY = boxY + 15;

        // 绘制外框
        GameScreen.drawPanel(g, boxX, boxY, boxW, boxH);

        // 绘制选项卡
        int tabX = (width - 108) / 2;
        GameScreen.drawTabHeader(g, tabX, tabY, "游戏储存");

        // 开始绘制保存槽信息
        for (byte i = 0; i < 3; i++) {
            GameScreen.drawFrame(g, boxX + 22, boxY + 44 + i * 46, 132, 41);

            // 绘制选中框
            if (i == GameScreen.saveSlot) {
                g.setColor(0xCA06E7);  // 选中槽的颜色
                g.drawRect(boxX + 21, boxY + 43 + i * 46, 134, 43);
                g.drawRect(boxX + 20, boxY + 42 + i * 46, 136, 45);
            }

            g.setColor(0x7E553A);  // 设置文本颜色
            if (GameScreen.slotNames[i] != null && !GameScreen.slotNames[i].equals("")) {
                // 显示保存槽信息
                String text = GameScreen.slotNames[i];
                int charWidth = GameScreen.screen.font.stringWidth("一");  // 字符宽度
                // Descriptions wrap to width - 50 and are clipped to 130 by 39 inside their frame,
                // so longer text is seen only by scrolling.
                String[] lines = Drawing.wrapText(text, width - 50, charWidth);
                g.setClip(boxX + 23, boxY + 45 + i * 46, 130, 39);  // 绘制剪切区域
                g.setColor(0x864404);  // 设置文本颜色
                for (byte j = 0; j < lines.length; j++) {
                    Drawing.drawText(g, lines[j], boxX + 25, boxY + 49 + i * 46 + j * lineHeight - (i == GameScreen.saveSlot ? animTick : 0), 0, GameScreen.screen.font);
                }
                if (i == GameScreen.saveSlot) {
                    // The selected text moves up one pixel per paint. Once the offset passes the
                    // wrapped height it restarts at -41, so the text re-enters from below the
                    // frame; for example, 2 lines of 16 px reset on the 33rd step.
                    animTick++;  // 选中槽的文本向上滚动
                    if (animTick > lines.length * lineHeight) {
                        animTick = -41;  // 重置偏移量
                    }
                }
                g.setClip(0, 0, width, height);  // 重置剪切
            } else {
                // 显示“空”或“自动存档”
                g.setColor(0x864404);  // 设置文本颜色
                // An empty slot 2 is labelled as the autosave and other empty slots as empty, each
                // centred in its frame.
                if (i == 2) {
                    g.drawString("自动存档", (width - GameCanvas.font.stringWidth("自动存档")) / 2, boxY + 44 + i * 46 + ((41 - lineHeight) >> 1), 0);
                } else {
                    g.drawString("空", (width - GameCanvas.font.stringWidth("空")) / 2, boxY + 44 + i * 46 + ((41 - lineHeight) >> 1), 0);
                }
            }
        }

        // 绘制箭头
        GameScreen.paintArrows(g, true, true);
    }

    /**
     * 绘制主菜单背景
     */
    final void paintMainMenu(Graphics g) {
        // Draws the backdrop and the 3 px per step scrolling strip at height - 97. It draws the
        // selected button between its side icons, then overlays the intro effect chosen by phase.
        int colorBeforeDrawing = g.getColor();
        g.setColor(0x000104); // 设置颜色为某种深蓝色  
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        g.fillRect(0, 0, width, height); // 填充整个画布  

        g.drawImage(menuImages[0], 0, 0, 0); // 绘制第一张图片  
        int stripY = height - 97; // 计算滚动背景的Y坐标  

        // scrollX grows in update; once the offset passes the strip's width it restarts, so the
        // strip loops.
        if (scrollX * 3 > menuImages[4].getWidth()) { // 如果滚动位置大于图片宽度  
            scrollX = 0; // 重置滚动位置  
        }

        // 绘制背景图片  
        if (scrollX * 3 + canvas.getWidth() <= menuImages[4].getWidth()) { // 如果剩余空间足够  
            Drawing.drawRegion(g, menuImages[4], scrollX * 3, 0, canvas.getWidth(),  
                menuImages[4].getHeight(), 0, 0, stripY, 0);  
        } else {  
            // When the window runs past the strip's end, the tail is drawn first, then a full
            // copy, then a third piece. For example, strip width 200, screen width 240 and scrollX
            // 60 give a 20 px tail at x 0, a copy at x 20 and a 20 px piece at x 220.
            Drawing.drawRegion(g, menuImages[4], scrollX * 3, 0, menuImages[4].getWidth() - scrollX * 3,  
                menuImages[4].getHeight(), 0, 0, stripY, 0);   
            Drawing.drawRegion(g, menuImages[4], 0, 0, menuImages[4].getWidth(),  
                menuImages[4].getHeight(), 0, menuImages[4].getWidth() - scrollX * 3,   
                stripY, 0);  
            Drawing.drawRegion(g, menuImages[4], 0, 0, GameCanvas.screenWidth - ((menuImages[4].getWidth() << 1) - scrollX * 3),  
                menuImages[4].getHeight(), 0, (menuImages[4].getWidth() << 1) - scrollX * 3,  
                stripY, 0);  
        }

        // 绘制当前选项（图片中前两项的顺序与选项相反）  
        int menuRow = selection; // 菜单选项在图片中的行  
        // The image's first two rows are in the opposite order to the menu entries, so selection 0
        // uses row 1 and selection 1 uses row 0.
        if (selection == 0) {  
            menuRow = 1;  
        } else if (selection == 1) {  
            menuRow = 0;  
        }

        int buttonY = height - 46; // 计算按钮的Y坐标  
        // 绘制按钮背景  
        Drawing.drawRegion(g, menuImages[1], 0, menuRow * 20, 96, 20, 0, (width - 96) >> 1, buttonY, 0);  
        // 绘制两侧的图标（左侧为镜像）  
        g.drawImage(menuImages[2], width / 2 + 50, buttonY, 0);  
        Drawing.drawRegion(g, menuImages[2], 0, 0, 20, 20, 2, width / 2 - 70, buttonY, 0);  

        // 根据phase不同绘制不同的效果  
        if (phase == 0) { // 如果处于开场动画阶段  
            g.setColor(0x000000); // 设置颜色为黑色  
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight); // 填充背景为黑色  
            g.setColor(0xffffff); // 设置颜色为白色  

            // 绘制开场动画  
            Animation.draw(explosionAnim, g, 120, GameCanvas.screenHeight / 2 - 10, 0, frameCount, true);  
            // 更新动画帧数  
            if (frameCount >= Animation.frameCount(explosionAnim, 0)) { // 如果帧数达到动画结束  
                phase = 1; // 切换到下一个阶段  
                frameCount = 0; // 重置帧数  
                Animation.release(explosionAnim);  // 关闭动画资源  
                explosionAnim = null; // 释放动画对象  
            } else if (tick % 2 == 0) { // 控制帧数更新频率  
                frameCount++; // 帧数增加  
            }  
        } else if (phase == 1) { // 处于黑幕向上下拉开的阶段  
            g.setColor(0x000000); // 设置颜色为黑色  
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight / 2 - frameCount); // 填充上半部分  
            g.fillRect(0, GameCanvas.screenHeight / 2 + frameCount, GameCanvas.screenWidth,   
                    GameCanvas.screenHeight / 2 - frameCount); // 填充下半部分  
            if (frameCount >= GameCanvas.screenHeight) { // 如果黑幕完全拉开  
                phase = 2; // 切换到下一个阶段  
                frameCount = 0; // 重置帧数  
            } else {  
                frameCount += 35; // 增加帧数  
            }  
        }  
        g.setColor(colorBeforeDrawing); // 恢复之前的颜色  
    }
    
    /**
     * 窗口完成后，释放其使用的所有资源
     */
    public final void release() {
        // Clearing instance makes the next getInstance build a new menu, which loads its images
        // again through initMenu.
        System.gc();  // 触发垃圾回收
        menuImages = null;  // 释放 menuImages 数组
        helpLines = null;  // 释放 helpLines 数组
        instance = null;  // 释放实例
        System.gc();  // 再次触发垃圾回收以确保所有对象都被释放
    }

    /**
     * 处理屏幕的更新
     * 根据当前状态更新计时器和滚动位置
     */
    public final void update() {
        // animTick always advances and wraps after 1000, while the other counters advance only in
        // their own state.
        animTick++;
        if (animTick > 1000) {
            animTick = 0;
        }
        switch (GameScreen.screenState) {
            case 7:
                GameScreen.updateMessage();
                break;

            case 8:
                GameScreen.stepFadeToWhite();
                break;

            case 21: 
                tick++;
                if (tick > 1000) {
                    tick = 0;
                }
                scrollX++;
                break;

            case 80:
                // globalTick drives the one-pixel bob of the settings arrows through globalTick /
                // 5 % 2.
                GameScreen.globalTick++;
                if (GameScreen.globalTick > 1000) {
                    GameScreen.globalTick = 0;
                }
                break;

            case 93: {
                // The text climbs 1 px per update and restarts from the bottom once its last line
                // has passed the 60 px top band; for example, 10 lines of 16 px restart when textY
                // drops below -100.
                textY--;
                int lineHeight = GameCanvas.font.getHeight();
                // 检查是否需要重置 y 位置
                if (textY < 60 - (textLines.length * lineHeight)) {
                    textY = GameCanvas.screenHeight;
                }
                break;
            }
        }
    }

    /**
     * 在应用程序的启动画面中使用的屏幕构造函数
     * 初始化所有所需的资源和状态以供使用
     *
     * @param c 主游戏系统
     */
    private MainMenu(GameCanvas c) {
        frameCount = 0;
        selection = 0;  // 默认选项为第一个
        tick = 0;
        this.optionCount = 6;
        spacing = 20;
        canvas = c;

        // 有链接选项时菜单多一项
        if (GameCanvas.hasLinkOption) {
            // The extra seventh entry is the link option handled as selection 6.
            this.optionCount = 7;  // 增加选项数量
            return;  // 提前返回
        }
        this.optionCount = 6;
    }

    /**
     * 启动新屏幕时，更新除了构造函数之外的所有资源
     * 加载背景图像并设置初始状态
     */
    private void initMenu() {
        // The prompt image is dropped because state 0 is not painted again after this.
        soundPromptImage = null;

        // 从记录存储读取 "pay" 信息
        String str = GameCanvas.recordPrefix + "pay";
        String rms = Drawing.readRecord(str);

        // 解析 "数字&数字" 格式的信息
        if (rms != null && !rms.equals("")) {  // 检查信息是否有效
            // The "pay" record is read as "a&b"; for example, "3&7" sets pendingCount 3 and
            // pageIndex 7. With no '&', x is -1 and pendingCount becomes 0, while x1 is 0, so "5"
            // sets pageIndex 5. A leading '&' also gives pendingCount 0.
            int x = rms.indexOf("&");  // 找到 "&" 的位置
            String str1 = "0";
            if (x > 0) {  // 如果找到了 "&"
                str1 = rms.substring(0, x);  // 获取第一部分
            }
            ShopMenu.pendingCount = Integer.parseInt(str1);

            // 获取从 x+1 到字符串末尾的部分
            int x1 = x + 1;
            int len = rms.length();
            if (len > x1) {  // 如果剩余部分是有效的
                str1 = rms.substring(x1, len);  // 获取剩余部分
                ShopMenu.pageIndex = Integer.parseInt(str1);
            }
        }

        // 加载背景图像
        menuImages = new Image[5];
        for (byte i = 0; i < menuImages.length; i++) {
            String prefix = "/mainmenu/m";
            String suffix = ".png";
            String fullPath = prefix + i + suffix;  // 构造完整路径
            menuImages[i] = Drawing.loadImage(menuImages[i], fullPath);  // 加载图像
        }

        // 初始化菜单选项
        selection = 0;  // 默认选择第一个选项
        phase = 0;      // 初始化阶段
        frameCount = 0; // 重置帧计数

        // 初始化开场动画
        if (explosionAnim == null) {
            explosionAnim = new Animation("/attack/daguang.ani");
        }

        GameScreen.setLoading(false);
        GameScreen.howFrame = 5;

        // 设置音效
        if (GameScreen.volume > 0) {
            // Music plays only when volume is above 0, and at that volume.
            GameScreen.soundPlayer.selectTrack(3);
            GameScreen.soundPlayer.setVolume(GameScreen.volume);
            GameScreen.soundPlayer.play();
        } else {
            GameScreen.soundPlayer.stop();
        }
    }

    // 每次进入主菜单时调用
    final void enterMainMenu() {
        // 重新初始化菜单
        initMenu();
        // phase 0 ends by releasing explosionAnim and setting it to null, so the animation must
        // exist again before the intro restarts.
        phase = 0;      // 初始化动画阶段0
        frameCount = 0; // 重置帧计数

        // 初始化开场动画
        if (explosionAnim == null) {
            explosionAnim = new Animation("/attack/daguang.ani");
        }
    }

    /**
     * 进入声音提示屏幕
     */
    final void showSoundPrompt() {
        // The image must be loaded here because paint state 0 reads its width and height.
        GameScreen.screenState = 0;
        soundPromptImage = Drawing.loadImage(soundPromptImage, "/es.png");
    }

    /**
     * 绘制设置（音量）屏幕
     */
    static void paintSettings(Graphics g) {
        // The panel is 140 wide and two lines plus 30 tall. It grows from 1/5 to full size as page
        // rises by one per paint from the 1 set by openSettings, and the contents appear only at
        // page 5.
        int originalColor = g.getColor();
        int lineHeight = GameCanvas.font.getHeight();
        int boxW = 70 << 1;
        int boxH = (lineHeight << 1) + 30;
        int boxX = (GameCanvas.screenWidth - boxW) >> 1;
        int boxY = (GameCanvas.screenHeight - boxH) >> 1;

        // 绘制外框（逐页放大）
        GameScreen.drawTiledPanel(g,
            boxX + (boxW - (boxW * GameScreen.page) / 5) / 2,
            boxY + (boxH - (boxH * GameScreen.page) / 5) / 2,
            (boxW * GameScreen.page) / 5,
            (boxH * GameScreen.page) / 5
        );

        // 更新页面
        if (GameScreen.page < 5) {
            GameScreen.page += 1;  // 增加页面
        }

        // 外框完全展开后绘制内容
        if (GameScreen.page >= 5) {
            String title = "音乐";
            int x = boxX + 20;
            g.setColor(0xFF4564);  // 设置文本颜色
            g.drawString(title, x, boxY + 13, 0);  // 绘制文本
            x += 50;

            // 绘制左箭头
            if (settingsRow == 0) {
                Drawing.drawRegion(g, GameScreen.uiImages[21], 0, 0, 6, 10, 0,
                    x + GameScreen.globalTick / 5 % 2,
                    boxY + 13 + ((20 - GameScreen.uiImages[21].getHeight()) >> 1),
                    0
                );
            }

            x += 10;

            // 绘制音量条，每格代表 20
            int barX = x;
            int barY = boxY + 14;
            // Each bar stands for 20 volume. For example, volume 40 fills bars 1 and 2 and outlines
            // bars 3 to 5.
            int level = GameScreen.volume / 20;
            int colorBeforeBars = g.getColor();

            for (byte i = 1; i < 6; i++) {
                if (i <= level) {
                    g.setColor(0xFF4564);
                    // Bar i sits at barX + 6i and is 4i tall, bottom-aligned at barY + 20; for
                    // example, bar 5 is 20 px tall starting at barY.
                    g.fillRect(barX + (i * 3 << 1), barY + (5 - i << 2), 4, i << 2);
                } else {
                    g.setColor(0xFF4564);
                    g.drawRect(barX + (i * 3 << 1), barY + (5 - i << 2), 4, i << 2);
                }
            }
            g.setColor(colorBeforeBars);  // 恢复原始颜色
            x += 42;

            // 绘制右箭头
            if (settingsRow == 0) {
                Drawing.drawRegion(g, GameScreen.uiImages[21], 0, 0, 6, 10, 2, x - GameScreen.globalTick / 5 % 2,
                    boxY + 13 + ((20 - GameScreen.uiImages[21].getHeight()) >> 1), 0);
            }

            // 绘制返回按钮
            String back = "返回";
            g.setColor(0xFF4564);
            g.drawString(back, boxX + 20, boxY + 13 + lineHeight, 0);

            // 绘制光标
            g.drawImage(GameScreen.cursorImage, boxX, boxY + 14 + settingsRow * lineHeight, 0);
        }

        // 绘制导航箭头
        GameScreen.paintArrows(g, true, false);
        g.setColor(originalColor);  // 恢复原始颜色
    }

    /**
     * 进入设置屏幕
     *
     * @param returnState 关闭设置后返回的屏幕状态
     */
    static void openSettings(int returnState) {
        // The return state is kept in totalScore and restored by handleSettingsKey when the
        // screen is left.
        GameScreen.totalScore = returnState;  // 记录返回的状态
        settingsRow = 0;  // 光标回到音量行
        GameScreen.screenState = 80;
        GameScreen.page = 1;  // 初始化页面
    }

    /**
     * 从设置屏幕获取键盘输入
     */
    static void handleSettingsKey(int key) {
        // Left and right change the volume only on row 0, up and down toggle between the two rows,
        // and the four leave keys apply the sound and restore the saved state.
        switch (key) {
            case -7:
            case -6:
            case -5:
            case 53:
                // Leaving the settings applies the new volume at once. Track -1 is chosen when
                // screenBuffer is set, otherwise track 3.
                if (GameScreen.volume > 0) {
                    if (GameScreen.screenBuffer != null) {
                        GameScreen.soundPlayer.selectTrack(-1);
                    } else {
                        GameScreen.soundPlayer.selectTrack(3);
                    }
                    GameScreen.soundPlayer.setVolume(GameScreen.volume);
                    GameScreen.soundPlayer.play();  // 播放音乐
                } else {
                    GameScreen.soundPlayer.stop();  // 停止音乐
                }
                // 返回到之前的状态
                GameScreen.screenState = GameScreen.totalScore;
                break;

            case -4:
            case 54:
                if (settingsRow == 0) {  // 如果选择的是音量
                    // Volume moves in steps of 20 and is clamped to 0 to maxVolume (100). volume 0
                    // means the sound is off.
                    GameScreen.volume += 20;  // 增加音量
                    if (GameScreen.volume > maxVolume) {  // 确保音量不超过最大值
                        GameScreen.volume = (byte) maxVolume;
                        break;
                    }
                }
                break;

            case -3:
            case 52:
                if (settingsRow == 0) {  // 如果选择的是音量
                    GameScreen.volume -= 20;  // 降低音量
                    if (GameScreen.volume < 0) {
                        GameScreen.volume = 0;  // 确保音量不低于0
                        break;
                    }
                }
                break;

            case -2:
            case 56:
                // With only two rows, down from row 1 and up from row 0 both wrap to the other
                // row.
                settingsRow = settingsRow + 1;  // 光标下移
                if (settingsRow > 1) {
                    settingsRow = 0;  // 循环回到第一行
                }
                break;

            case -1:
            case 50:
                settingsRow = settingsRow - 1;  // 光标上移
                if (settingsRow < 0) {
                    settingsRow = 1;  // 循环到最后一行
                }
                break;
        }
    }

    /**
     * 进入致谢屏幕
     */
    final void showCredits() {
        // The shared helpLines is cleared, the scroll starts at 0, and countdown 10 gives 11
        // paints of opening bars.
        GameScreen.screenState = 82;
        helpLines = null;
        scrollPos = 0;
        countdown = 10;
    }

    /**
     * 返回标题屏幕
     */
    final void backToTitle() {
        // Applies the same credits resets but switches to state 1, which this class's paint does
        // not draw.
        GameScreen.screenState = 1;
        helpLines = null;
        scrollPos = 0;
        countdown = 10;
    }
}
