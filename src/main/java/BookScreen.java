/*
 * Draws the HUD and runs four modal overlays: a seven-item icon menu, a paged text box typed out
 * letter by letter, a nine-cell memory puzzle and a timed bar that the player stops. A blinking
 * one-line message is handled alongside them. loadLayout must run before anything else, because
 * every other method reads the region table, insets, images and positions it fills in. After that,
 * update() is called each frame for input and timing, and paint() draws. Each of them walks the
 * overlay flags in an if/else chain, so only the first set flag is served. The open/start methods
 * set a flag and the overlay clears it when it finishes; callers read the results through isBusy,
 * getDialogChoice and getPuzzleState. Menu, page and dialog all size the shared panel through
 * setBarSize, so the panel frame follows whichever of them opened last.
 */
import javax.microedition.lcdui.Image;

/**
 * All state and methods are static, so the whole game shares one copy of this UI state.
 */
public final class BookScreen {
    /**
     * Atlas regions stored four ints each (source x, source y, width, height), so region n starts
     * at index 4n; 120 entries give 30 regions, and some entries are also read alone as sizes.
     */
    private static final int[] layoutValues = new int[120];
    /**
     * Slots 0 and 1 position the first health mark and slot 2 is the step between marks. Slot 3
     * scales slider 2 in setSlider, and slots 4 and 5 position the rounds digits.
     */
    private static final int[] insets = new int[6];
    /**
     * Loaded from "/gui0" and "/gui1". Image 0 is the atlas for every layoutValues region; image 1
     * is a strip of three equal frames for the page icon.
     */
    private static final Image[] guiImages = new Image[2];
    private static boolean pageActive = false;
    private static boolean menuActive = false;
    private static boolean drawScene = true;
    /**
     * Passed straight to drawCrosshair when the scene is drawn.
     */
    private static int zoom = 1;
    /**
     * Twice layoutValues[46]; used as spacing between the panel and the screen bottom.
     */
    private static int gap = 0;
    /**
     * Pixel height of the panel that drawGrid fills, set by setBarSize.
     */
    private static int barLength = 0;
    /**
     * Tiles needed across contentWidth, plus one so a partial tile covers the remainder;
     * drawGrid's clip trims the overhang.
     */
    private static int columnCount = 0;
    private static int rowCount = 0;
    /**
     * Screen width left after reserving room for the two side slider columns.
     */
    private static int contentWidth = 0;
    private static int marginX = 0;
    private static int idxTop = 1;
    private static int idxMid = 2;
    private static int idxBottom = 3;
    /**
     * Left, top, right and bottom of the shared panel. Slots 0 and 2 are fixed in loadLayout;
     * slots 1 and 3 change with every setBarSize call.
     */
    private static int[] cornerCoords = new int[4];
    /**
     * Wrapped text of the open page, as built by FontRenderer.wrapText.
     */
    private static byte[] pageData = null;
    private static int pageIndex = -1;
    /**
     * Frame of the guiImages[1] strip drawn beside the page text; -1 skips the icon.
     */
    private static int pageSelected = -1;
    private static int pageStartX = 0;
    private static int pageStartY = 0;
    /**Width of one frame in the page icon strip*/
    private static int pageThumbWidth = 0;
    /**
     * Height of the page icon strip, which is also the minimum panel height for a page.
     */
    private static int pageThumbHeight = 0;
    /**
     * When true, the icon sits at the panel's left and the text starts after it; otherwise the
     * icon is at the right edge and the text starts at the panel's left.
     */
    private static boolean leftToRight = false;
    /**
     * Pixel height of the page panel: line height times the lines per view, but no less than the
     * icon height.
     */
    private static int pageWidthPx = 0;
    private static int endX = 0;
    private static int endY = 0;
    /**Text width left beside the page icon*/
    private static int scrollLimit = 0;
    /**
     * Most text lines a page view may show, computed in loadLayout from the screen height.
     */
    private static int maxPages = 0;
    /**
     * Wrapped line count of the open text. The page fields count lines, and firstPage is 1-based.
     */
    private static int totalPages = 0;
    private static int pagesPerView = 0;
    private static int firstPage = 0;
    private static int lastPage = 0;
    /**
     * Visible-character count through lastPage; animStep climbs toward it while typing.
     */
    private static int lastPageLoaded = 0;
    /**
     * Characters typed so far in the current view, starting at 1.
     */
    private static int animStep = 0;
    /**
     * Flipped on each update that advances the typing; passed to drawTypedText.
     */
    private static boolean blink = true;
    private static long animTime = 0L;
    /**
     * Text line id of the blinking message; -1 means none.
     */
    private static int highlight = -1;
    /**
     * Time of the next on/off change of the blinking message.
     */
    private static long nextBlinkTime = -1L;
    private static int blinkCount = 0;
    private static int blinkMax = 0;
    /**
     * Time when auto-aim was first seen on, held until it goes off, then reset to -1.
     */
    private static long holdStart = -1L;
    /**
     * Digits of the value given to loadBackground, drawn in the HUD panel; null draws nothing.
     */
    private static byte[] backgroundBytes = null;
    /**
     * Slot 1 is the fill of the left slider, slot 0 the right slider, and slot 2 the number of
     * health marks.
     */
    private static final int[] sliderPos = new int[3];
    /**
     * Per slider, true while its last reported percent was below 25. paint flashes that slider's
     * icon while it is set.
     */
    private static final boolean[] keyPressed = new boolean[3];
    private static final long[] keyPressTime = new long[3];
    /**
     * topY and bottomY bound the slider columns vertically; their tiles run from topY down and
     * their fill from bottomY up.
     */
    private static int topY = 0;
    private static int bottomY = 0;
    /**
     * rowsCount is the number of background tiles in a slider column, and gridWidth is their total
     * pixel height.
     */
    private static int rowsCount = 0;
    private static int gridWidth = 0;
    /**
     * Per slider, set when the low-value message has been started so it fires only once per drop
     * below 25.
     */
    private static boolean[] pendingMessage = new boolean[3];
    private static boolean showHint = false;
    /**
     * Atlas region index for each menu item; region n is read at layoutValues[4n].
     */
    private static final int[] menuIconIds = new int[]{15, 16, 17, 18, 21, 22, 23};
    private static int menuSelection = 0;
    /**
     * Screen point of each menu item as x,y pairs; item i is at slots 2i and 2i+1.
     */
    private static final int[] menuPositions = new int[14];
    /**
     * Side of the square hit area and spacing unit of each menu item; menuHalfSize is half of it.
     */
    private static int menuItemSize = 0;
    private static int menuHalfSize = 0;
    /**
     * Pixel height of the tallest of the seven menu descriptions, used as the menu panel height.
     */
    private static int menuMaxWidth = 0;
    private static int menuCenterY = 0;
    private static int menuSpace = 0;
    /**
     * Top y of the menu description panel, placed so the panel ends gap/2 above the screen bottom.
     */
    private static int menuStartX = 0;
    /**
     * True when the space below the icons can hold the description panel; otherwise no panel or
     * description is drawn.
     */
    private static boolean menuFits = true;
    /**
     * Puzzle board geometry. Slots 0..3 are origins of the two horizontal separators, slots 4..7
     * origins of the two vertical separators, and slots 8..15 the board corners: top-left,
     * top-right, bottom-left, bottom-right.
     */
    private static final int[] dialogCoords = new int[16];
    /**
     * Side of the square puzzle board: three cells plus two separator borders.
     */
    private static int dialogSize = 0;
    /**
     * Separator tiles drawn along each board line.
     */
    private static int dialogRows = 0;
    private static int dialogCellColumns = 0;
    private static int dialogCellRows = 0;
    /**
     * Puzzle cell, 0..8, that was just shown or is expected next.
     */
    private static int dialogCurrent = 0;
    /**
     * Time of the next puzzle step while showing, or the input deadline while answering.
     */
    private static long nextStepTime = 0L;
    private static boolean puzzleActive = false;
    /**
     * 0 while running, 1 after a failure, 2 after success; it starts at 1 until startPuzzle runs.
     */
    private static int puzzleState = 1;
    /**
     * Distance from one cell origin to the next: cell size plus border. It maps taps to cells and
     * places the highlight.
     */
    private static int puzzleCell = 0;
    private static int puzzleLength = 0;
    private static boolean puzzleShowing = true;
    /**
     * While showing, the number of cells shown so far; while answering, the number of correct
     * entries.
     */
    private static int puzzleIndex = 0;
    /**
     * Cells of the sequence stored as cell+1, so values are 1..9.
     */
    private static int[] puzzleOrder;
    /**
     * During the show phase this alternates: true for the 266 ms gap between cells, false for the
     * 800 ms display. While it is true, no cell is highlighted.
     */
    private static boolean puzzleWait = true;
    private static int dialogId = -1;
    private static int dialogHeight = 0;
    /**
     * Bar background tiles needed across contentWidth, plus one for the partial tile.
     */
    private static int thumbCount = 0;
    /**
     * dialogTop is the y of the bar row, one marker height above the panel bottom; dialogBottomY
     * is one bar height above it, where the lower marker goes.
     */
    private static int dialogTop = 0;
    private static int dialogBottomY = 0;
    private static int dialogX = 0;
    private static int dialogWidth = 0;
    /**
     * Filled bar segments, one per 50 ms since opening, capped at dialogMaxTicks.
     */
    private static int dialogTicks = 0;
    private static int dialogMaxTicks;
    /**
     * dialogHalfTick is the middle segment, and dialogTickStep is one tenth of the bar, used as
     * the scoring band width.
     */
    private static int dialogHalfTick;
    private static int dialogTickStep;
    /**
     * -1 until the bar is stopped or fills, then the distance from the middle measured in bands.
     */
    private static int dialogChoice = -1;
    private static long dialogStartTime = 0L;
    private static boolean dialogOpen = false;
    private static boolean dialogDrawn = false;
    /**
     * Because a tick lasts 50 ms, this is the bar's fill time in milliseconds plus one band's
     * worth.
     */
    private static int menuX = 0;
    /**
     * Vertical range in which a tap stops the bar.
     */
    private static int dialogTopY = 0;
    private static int dialogBottomEdge = 0;

    /**
     * Preconditions: regions has at least 120 entries and insetValues at least 6, and GameConfig
     * screen sizes and FontRenderer's line height are already set. Every derived position is
     * computed here.
     */
    public static final void loadLayout(int[] regions, int[] insetValues) {
        // The buffer is cut back to "/gui" after each load, so the paths are "/gui0" then "/gui1".
        StringBuffer path = new StringBuffer("/gui");

        for(int imageIndex = 0; imageIndex < 2; ++imageIndex) {
            path.append(imageIndex);
            guiImages[imageIndex] = FontRenderer.loadImage(path.toString());
            path.setLength("/gui".length());
        }

        for(int regionIndex = 0; regionIndex < 120; ++regionIndex) {
            layoutValues[regionIndex] = regions[regionIndex];
        }

        for(int insetIndex = 0; insetIndex < 6; ++insetIndex) {
            insets[insetIndex] = insetValues[insetIndex];
        }

        // Reserves three widths of region 0 plus two [46] gaps. For example, width 10 and gap 4
        // reserve 38 px, leaving 202 on a 240 px screen.
        int sideWidth = 3 * layoutValues[2] + 2 * layoutValues[46];
        contentWidth = GameConfig.screenWidth - sideWidth;
        // With 16 px tiles, 202/16 = 12, plus 1 gives 13 tiles = 208 px, which the clip cuts back
        // to 202.
        columnCount = contentWidth / layoutValues[54] + 1;
        cornerCoords[0] = GameConfig.halfWidth - contentWidth / 2;
        cornerCoords[2] = cornerCoords[0] + contentWidth;
        gap = 2 * layoutValues[46];
        // Subtracts the heights of regions 0, 1 and 7, halves the rest and fits whole tiles of
        // region 2. On 320 px with heights 20, 20, 24 and 16 px tiles that is 128/16 = 8 rows, 128
        // px tall, spanning y 96..224.
        int freeHeight = GameConfig.screenHeight - layoutValues[3] - layoutValues[7] - layoutValues[31];
        rowsCount = freeHeight / 2 / layoutValues[11];
        gridWidth = rowsCount * layoutValues[11];
        topY = GameConfig.halfHeight - gridWidth / 2;
        bottomY = topY + gridWidth;
        layoutMenu();
        // Tall screens limit page text to the lower half, minus a 1/20 margin and the gap; short
        // screens may start at topY. For example, 320 px high, 16 px lines and gap 8 give
        // (160-16-8)/16 - 1 = 7 lines.
        if (GameConfig.screenHeight > 160) {
            maxPages = (GameConfig.halfHeight - GameConfig.screenHeight / 20 - gap) / FontRenderer.getLineHeight() - 1;
        } else {
            maxPages = (GameConfig.screenHeight - topY - GameConfig.screenHeight / 20 - gap) / FontRenderer.getLineHeight() - 1;
        }

        // The page strip holds three frames side by side, so one frame is a third of the image
        // width.
        pageThumbHeight = guiImages[1].getHeight();
        pageThumbWidth = guiImages[1].getWidth() / 3;
        scrollLimit = contentWidth - pageThumbWidth;
        // The board cell is region 28's height plus 2; the border is region 27's height.
        int border = layoutValues[111];
        int tileWidth = layoutValues[110];
        int cellSize = layoutValues[115] + 2;
        int halfCell = (cellSize + 1) / 2;
        // The middle cell is centred on screen. With cell 30 and border 4, the board is 98 px wide
        // and starts 49 px left of centre.
        dialogSize = 3 * cellSize + (border << 1);
        dialogCoords[0] = GameConfig.halfWidth - halfCell - border - cellSize;
        dialogCoords[1] = GameConfig.halfHeight - halfCell - border;
        dialogCoords[2] = dialogCoords[0];
        dialogCoords[3] = dialogCoords[1] + cellSize + border;
        dialogCoords[4] = GameConfig.halfWidth - halfCell - border;
        dialogCoords[5] = GameConfig.halfHeight - halfCell - border - cellSize;
        dialogCoords[6] = dialogCoords[4] + cellSize + border;
        dialogCoords[7] = dialogCoords[5];
        dialogCoords[8] = dialogCoords[0];
        dialogCoords[9] = dialogCoords[5];
        dialogCoords[10] = dialogCoords[0] + dialogSize;
        dialogCoords[11] = dialogCoords[5];
        dialogCoords[12] = dialogCoords[0];
        dialogCoords[13] = dialogCoords[5] + dialogSize;
        dialogCoords[14] = dialogCoords[10];
        dialogCoords[15] = dialogCoords[13];
        // Tile counts are rounded up by one and trimmed by the board clip in paint.
        dialogRows = dialogSize / tileWidth + 1;
        dialogCellRows = dialogSize / layoutValues[55] + 1;
        dialogCellColumns = dialogSize / layoutValues[55] + 1;
        // Equals tileHeight + 2 + layoutValues[111] as used in paint, so drawing and tap mapping
        // agree.
        puzzleCell = layoutValues[115] + 2 + layoutValues[111];
        thumbCount = contentWidth / layoutValues[102] + 1;
        dialogWidth = contentWidth - 2 * layoutValues[98];
        // Bar width is contentWidth minus two end caps. For example, (202-16)/6 gives 31 ticks, a
        // half of 15, a band of 3 and menuX (31+3)*50 = 1700.
        dialogMaxTicks = dialogWidth / layoutValues[106];
        dialogX = GameConfig.halfWidth - dialogWidth / 2;
        dialogHalfTick = dialogMaxTicks / 2;
        dialogTickStep = dialogMaxTicks / 10;
        menuX = (dialogMaxTicks + dialogTickStep) * 50;
    }

    /**
     * Drops all overlays and the blinking message without touching their other state.
     */
    public static final void resetState() {
        menuActive = false;
        puzzleActive = false;
        pageActive = false;
        dialogOpen = false;
        highlight = -1;
    }

    public static final void setDrawScene(boolean enabled) {
        drawScene = enabled;
    }

    public static final void setZoom(int zoomLevel) {
        zoom = zoomLevel;
    }

    /**
     * Per-frame step. Only the first active overlay in menu, page, puzzle, dialog order is served;
     * with none active, it tracks when auto-aim turned on.
     */
    public static final void update() {
        // Menu active
        if (menuActive) {
            handleMenuInput();

        // Page active
        } else if (pageActive) {
            // The select key, or a tap strictly inside the panel, counts as one press. The pointer
            // is cleared so the same tap is not read again.
            boolean selectPressed;
            // Check if the select key was pressed
            if (GameCanvas.keyState[7]) {
                selectPressed = true;
            } else {
                selectPressed = false;
            }
            // Otherwise check pointer position
            if (!selectPressed && GameCanvas.pointerPosition[0] != -1 && GameCanvas.pointerPosition[0] > cornerCoords[0] && GameCanvas.pointerPosition[0] < cornerCoords[2] && GameCanvas.pointerPosition[1] > cornerCoords[1] && GameCanvas.pointerPosition[1] < cornerCoords[3]) {
                selectPressed = true;
                GameCanvas.clearPointer();
            }

            if (selectPressed) {
                // Consuming the key stops one press from acting again on the next frame.
                GameCanvas.keyState[7] = false;
                // Skip to the end of the typing or to the next view
                if (animStep < lastPageLoaded) {
                    animStep = lastPageLoaded;
                } else if (animStep == lastPageLoaded && lastPage == totalPages) {
                    pageActive = false;
                } else if (animStep == lastPageLoaded) {
                    // With 10 lines and 4 per view, views are 1..4, then 5..8, then 9..10
                    // (lastPage capped). The press after that last view is fully typed closes the
                    // page.
                    firstPage += 1 * pagesPerView;
                    if (firstPage < 1) {
                        firstPage = 1;
                    } else if (firstPage >= totalPages) {
                        firstPage = totalPages;
                    }

                    lastPage = firstPage + pagesPerView - 1;
                    if (lastPage > totalPages) {
                        lastPage = totalPages;
                    }

                    // The typing goal is recounted for the new view, and typing restarts from the
                    // first character.
                    lastPageLoaded = FontRenderer.countVisibleChars(pageData, firstPage, lastPage);
                    animStep = 1;
                    animTime = System.currentTimeMillis();
                    blink = true;
                }
            }

            // Advance the typing animation
            if (animStep < lastPageLoaded) {
                // One character per 60 ms; a slow frame adds several at once. For example, 130 ms
                // elapsed adds 2, and animTime restarts at now.
                int steps = (int)(System.currentTimeMillis() - animTime) / 60;
                if (steps > 0) {
                    animStep += steps;
                    if (animStep > lastPageLoaded) {
                        animStep = lastPageLoaded;
                    } else {
                        animTime = System.currentTimeMillis();
                    }

                    blink = !blink;
                }
            }

        // Puzzle active
        } else if (puzzleActive) {
            updatePuzzle();

        // Dialog open
        } else if (dialogOpen) {
            // Ticks come from elapsed time, not a frame count, so the bar fills at the same speed
            // at any frame rate.
            if (dialogTicks < dialogMaxTicks) {
                dialogTicks = (int)(System.currentTimeMillis() - dialogStartTime) / 50;
                if (dialogTicks > dialogMaxTicks) {
                    dialogTicks = dialogMaxTicks;
                }
            }

            // dialogDrawn keeps a press from counting before the bar has been painted once. When
            // the bar is full, the input check is skipped and the bar stops by itself.
            if (dialogTicks > 0 && dialogDrawn) {
                // While the bar is still filling, wait for the select key or a tap inside the dialog
                if (!GameCanvas.keyState[7] && dialogTicks < dialogMaxTicks) {
                    if (GameCanvas.pointerPosition[0] == -1 || GameCanvas.pointerPosition[1] <= dialogTopY || GameCanvas.pointerPosition[1] >= dialogBottomEdge) {
                        return;
                    }

                    if (GameCanvas.pointerPosition[0] <= cornerCoords[0]) {
                        return;
                    }

                    if (GameCanvas.pointerPosition[0] >= cornerCoords[2]) {
                        return;
                    }

                    GameCanvas.clearPointer();
                }

                GameCanvas.keyState[7] = false;
                // With 31 ticks, half 15 and band 3: stopping at 15 gives 0, at 22 gives 7/3 = 2,
                // and a full bar gives 16/3 = 5.
                dialogChoice = Math.abs(dialogTicks - dialogHalfTick) / dialogTickStep;
                dialogOpen = false;
            }

        // Auto-aim is on
        } else if (GameLoop.isAutoAimOn()) {
            if (holdStart == -1L) {
                holdStart = System.currentTimeMillis();
            }
        } else {
            holdStart = -1L;
        }

    }

    /**
     * True while any overlay holds input.
     */
    public static final boolean isBusy() {
        return menuActive || pageActive || puzzleActive || dialogOpen;
    }

    /**
     * HUD and overlays are drawn only while the player is alive and not on the level's last step.
     * The blinking message below is drawn either way.
     */
    public static final void paint() {
        if (GameLoop.isAlive() && !LevelManager.isOnLastStep()) {
            if (drawScene) {
                FontRenderer.drawCrosshair(GameLoop.getRate(), GameLoop.hasTarget(), zoom);
            }

            FontRenderer.drawHud();
            FontRenderer.drawStatus();
            // The hint flag turns on the whole HUD: side sliders, health panel, rounds digits and
            // status lines.
            if (showHint) {
                int slider = 0;
                int[] warningIcons = {4, 5, 6};

                // Icons 4, 5 and 6 are atlas regions. For a slider below 25%, the icon is hidden
                // on every even 150 ms phase, so it flashes.
                for(slider = 0; slider < 3; ++slider) {
                    if (keyPressed[slider]) {
                        int blinkPhase = (int)(System.currentTimeMillis() - keyPressTime[1]) / 150;
                        if (blinkPhase % 2 == 0) {
                            warningIcons[slider] = -1;
                        }
                    }
                }

                // Slider 1 is drawn in the left column and slider 0 in the right.
                drawSlider(true, sliderPos[1], warningIcons[1]);
                drawSlider(false, sliderPos[0], warningIcons[0]);
                int healthMarks = sliderPos[2];
                byte[] roundsDigits = backgroundBytes;
                int healthIcon = warningIcons[2];

                int sourceX = layoutValues[28];
                int sourceY = layoutValues[29];
                int width = layoutValues[30];
                int height = layoutValues[31];
                // The health panel is region 7 at the top-left corner, with the icon region over
                // it and region 8 appended to its right.
                FontRenderer.drawRegion(guiImages[0], sourceX, sourceY, width, height, 0, 0, 0, 20);
                int panelWidth = width;
                if (healthIcon != -1) {
                    int iconSourceX = layoutValues[healthIcon << 2];
                    int iconSourceY = layoutValues[(healthIcon << 2) + 1];
                    width = layoutValues[(healthIcon << 2) + 2];
                    height = layoutValues[(healthIcon << 2) + 3];
                    FontRenderer.drawRegion(guiImages[0], iconSourceX, iconSourceY, width, height, 0, 0, 0, 20);
                }

                int partSourceX = layoutValues[32];
                int partSourceY = layoutValues[33];
                width = layoutValues[34];
                height = layoutValues[35];
                FontRenderer.drawRegion(guiImages[0], partSourceX, partSourceY, width, height, 0, panelWidth, 0, 20);
                // The first mark uses region 9 and later marks use region 10, each insets[2]
                // further right. Three marks land at x0, x0+d and x0+2d; zero marks draws none.
                int markX = insets[0];
                int markY = insets[1];
                if (healthMarks >= 1) {
                    partSourceX = layoutValues[36];
                    partSourceY = layoutValues[37];
                    width = layoutValues[38];
                    height = layoutValues[39];
                    FontRenderer.drawRegion(guiImages[0], partSourceX, partSourceY, width, height, 0, markX, markY, 20);
                    partSourceX = layoutValues[40];
                    partSourceY = layoutValues[41];
                    width = layoutValues[42];
                    height = layoutValues[43];

                    for(int mark = 1; mark < healthMarks; ++mark) {
                        markX += insets[2];
                        FontRenderer.drawRegion(guiImages[0], partSourceX, partSourceY, width, height, 0, markX, markY, 20);
                    }
                }

                // Skipped until loadBackground has stored digits.
                if (roundsDigits != null) {
                    FontRenderer.drawBytes(roundsDigits, insets[4], insets[5], 5);
                }

                // Each active flag adds a status line at the right edge, one line height below the
                // previous slot.
                if (GameLoop.noDamage) {
                    FontRenderer.drawLine(68, GameConfig.screenWidth, 0, 2);
                }

                if (GameLoop.infiniteShield) {
                    FontRenderer.drawLine(69, GameConfig.screenWidth, FontRenderer.getLineHeight(), 2);
                }

                if (GameLoop.endlessEnergy) {
                    FontRenderer.drawLine(348, GameConfig.screenWidth, 2 * FontRenderer.getLineHeight(), 2);
                }
            }

            if (menuActive) {
                // The selected item gets region 14 drawn four times at its point with different
                // transform and anchor arguments; every item then draws its icon region there.
                for(int item = 0; item < 7; ++item) {
                    int itemX = menuPositions[item << 1];
                    int itemY = menuPositions[(item << 1) + 1];
                    int iconId = menuIconIds[item];
                    boolean selected;
                    if (menuSelection == item) {
                        selected = true;
                    } else {
                        selected = false;
                    }

                    int regionStart;
                    if (selected) {
                        regionStart = layoutValues[56];
                        int frameY = layoutValues[57];
                        int frameWidth = layoutValues[58];
                        int frameHeight = layoutValues[59];
                        FontRenderer.drawRegion(guiImages[0], regionStart, frameY, frameWidth, frameHeight, 0, itemX, itemY, 40);
                        FontRenderer.drawRegion(guiImages[0], regionStart, frameY, frameWidth, frameHeight, 5, itemX, itemY, 36);
                        FontRenderer.drawRegion(guiImages[0], regionStart, frameY, frameWidth, frameHeight, 3, itemX, itemY, 20);
                        FontRenderer.drawRegion(guiImages[0], regionStart, frameY, frameWidth, frameHeight, 6, itemX, itemY, 24);
                    }

                    if (iconId != -1) {
                        regionStart = iconId << 2;
                        int iconSourceX = layoutValues[regionStart];
                        int iconSourceY = layoutValues[regionStart + 1];
                        int iconWidth = layoutValues[regionStart + 2];
                        int iconHeight = layoutValues[regionStart + 3];
                        FontRenderer.drawRegion(guiImages[0], iconSourceX, iconSourceY, iconWidth, iconHeight, 0, itemX, itemY, 3);
                    }
                }

                // Only when the description fits below the icons are the panel and the selected
                // item's text drawn.
                if (menuFits) {
                    drawGrid();
                    FontRenderer.drawLine(GameConfig.menuLines[menuSelection], GameConfig.halfWidth, menuCenterY, 5);
                }
            } else if (puzzleActive) {
                // Puzzle board: clip to the board, tile the background, draw the separators
                // (horizontal with transform 0, vertical with transform 5), number the cells 1..9,
                // then highlight one cell.
                int sourceX = layoutValues[52];
                int sourceY = layoutValues[53];
                int tileWidth = layoutValues[54];
                int tileHeight = layoutValues[55];
                FontRenderer.setClip(dialogCoords[8], dialogCoords[9], dialogSize, dialogSize);

                int index;
                int column;
                for(index = 0; index < dialogCellRows; ++index) {
                    for(column = 0; column < dialogCellColumns; ++column) {
                        FontRenderer.drawRegion(guiImages[0], sourceX, sourceY, tileWidth, tileHeight, 0, dialogCoords[8] + column * tileWidth, dialogCoords[9] + index * tileHeight, 20);
                    }
                }

                sourceX = layoutValues[108];
                sourceY = layoutValues[109];
                tileWidth = layoutValues[110];
                tileHeight = layoutValues[111];

                for(index = 0; index < dialogRows; ++index) {
                    FontRenderer.drawRegion(guiImages[0], sourceX, sourceY, tileWidth, tileHeight, 0, dialogCoords[0] + index * tileWidth, dialogCoords[1] - tileHeight, 20);
                    FontRenderer.drawRegion(guiImages[0], sourceX, sourceY, tileWidth, tileHeight, 0, dialogCoords[2] + index * tileWidth, dialogCoords[3], 20);
                }

                for(index = 0; index < dialogRows; ++index) {
                    FontRenderer.drawRegion(guiImages[0], sourceX, sourceY, tileWidth, tileHeight, 5, dialogCoords[4], dialogCoords[5] + index * tileWidth, 20);
                    FontRenderer.drawRegion(guiImages[0], sourceX, sourceY, tileWidth, tileHeight, 5, dialogCoords[6], dialogCoords[7] + index * tileWidth, 20);
                }

                sourceX = layoutValues[112];
                sourceY = layoutValues[113];
                tileWidth = layoutValues[114];
                tileHeight = layoutValues[115];

                for(index = 0; index < 9; ++index) {
                    // column is reused here as the cell's x, with cells puzzleCell apart.
                    column = dialogCoords[8] + 2 + index % 3 * puzzleCell - layoutValues[111];
                    int cellY = dialogCoords[9] + 2 + index / 3 * puzzleCell - layoutValues[111];
                    FontRenderer.drawGlyph(index + 1, column + tileWidth / 2, cellY + tileHeight / 2, 5);
                }

                // While showing, this highlights the cell just added. While answering, it
                // highlights the last correctly entered cell, once at least one is entered.
                if (!puzzleWait && (puzzleShowing || !puzzleShowing && puzzleIndex > 0)) {
                    int shownCell = puzzleOrder[puzzleIndex - 1] - 1;
                    int shownColumn = shownCell % 3;
                    int shownRow = shownCell / 3;
                    int shownX = dialogCoords[8] + 2 + shownColumn * (tileHeight + 2 + layoutValues[111]) - layoutValues[111];
                    int shownY = dialogCoords[9] + 2 + shownRow * (tileHeight + 2 + layoutValues[111]) - layoutValues[111];
                    FontRenderer.drawRegion(guiImages[0], sourceX, sourceY, tileWidth, tileHeight, 0, shownX, shownY, 20);
                    FontRenderer.drawGlyph(shownCell + 1, shownX + tileWidth / 2, shownY + tileHeight / 2, 5);
                }
            } else if (pageActive) {
                // The page is drawn as panel grid, icon frame, then the text typed up to animStep.
                drawGrid();
                if (pageSelected != -1) {
                    FontRenderer.drawRegion(guiImages[1], pageSelected * pageThumbWidth, 0, pageThumbWidth, pageThumbHeight, 0, pageStartX, pageStartY, 20);
                }

                FontRenderer.drawTypedText(pageIndex, pageData, animStep, firstPage, pagesPerView, scrollLimit, endX, endY, blink, 4);
            } else if (dialogOpen) {
                drawGrid();
                // Bar background is clipped to the content width, the filled segments to the bar
                // width, and the clip is reset before the end caps and markers.
                FontRenderer.setClip(cornerCoords[0], 0, contentWidth, GameConfig.screenHeight);
                int sourceX = layoutValues[100];
                int sourceY = layoutValues[101];
                int tileWidth = layoutValues[102];
                int tileHeight = layoutValues[103];

                int tile;
                for(tile = 0; tile < thumbCount; ++tile) {
                    FontRenderer.drawRegion(guiImages[0], sourceX, sourceY, tileWidth, tileHeight, 0, cornerCoords[0] + tile * tileWidth, dialogTop, 36);
                }

                FontRenderer.setClip(dialogX, 0, dialogWidth, GameConfig.screenHeight);
                sourceX = layoutValues[104];
                sourceY = layoutValues[105];
                tileWidth = layoutValues[106];
                tileHeight = layoutValues[107];

                for(tile = 0; tile < dialogTicks; ++tile) {
                    FontRenderer.drawRegion(guiImages[0], sourceX, sourceY, tileWidth, tileHeight, 0, dialogX + tile * tileWidth, dialogTop, 36);
                }

                FontRenderer.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                sourceX = layoutValues[96];
                sourceY = layoutValues[97];
                tileWidth = layoutValues[98];
                tileHeight = layoutValues[99];
                FontRenderer.drawRegion(guiImages[0], sourceX, sourceY, tileWidth, tileHeight, 0, cornerCoords[0], dialogTop, 40);
                FontRenderer.drawRegion(guiImages[0], sourceX, sourceY, tileWidth, tileHeight, 2, cornerCoords[2], dialogTop, 36);
                FontRenderer.drawLine(dialogId, GameConfig.halfWidth, cornerCoords[1], 5);
                sourceX = layoutValues[116];
                sourceY = layoutValues[117];
                tileWidth = layoutValues[118];
                tileHeight = layoutValues[119];
                FontRenderer.drawRegion(guiImages[0], sourceX, sourceY, tileWidth, tileHeight, 0, GameConfig.halfWidth, cornerCoords[3], 33);
                FontRenderer.drawRegion(guiImages[0], sourceX, sourceY, tileWidth, tileHeight, 3, GameConfig.halfWidth, dialogBottomY, 33);
                // update only accepts a press after this flag is set.
                dialogDrawn = true;
            }
        }

        // Odd blinkCount shows the message for 1000 ms and even hides it for 250 ms; after
        // blinkMax changes it ends. startBlink(x, 2) shows, hides, shows, hides, then clears.
        if (highlight != -1) {
            if (System.currentTimeMillis() > nextBlinkTime) {
                ++blinkCount;
                if (blinkCount > blinkMax) {
                    highlight = -1;
                } else if (blinkCount % 2 == 1) {
                    nextBlinkTime = System.currentTimeMillis() + 1000L;
                } else {
                    nextBlinkTime = System.currentTimeMillis() + 250L;
                }
            }

            // Tall screens draw the message at topY; short screens use the screen height as its y.
            if (blinkCount % 2 == 1 && highlight != -1) {
                if (GameConfig.screenHeight > 160) {
                    FontRenderer.drawSpacedLine(highlight, contentWidth, GameConfig.halfWidth, topY, 9);
                } else {
                    FontRenderer.drawSpacedLine(highlight, contentWidth, GameConfig.halfWidth, GameConfig.screenHeight, 9);
                }
            }
        }
    }

    /**
     * Sets the vertical extent of the shared panel; the horizontal extent stays as loadLayout set
     * it.
     */
    private static final void setBarSize(int length, int top) {

        barLength = length;
        cornerCoords[1] = top;
        cornerCoords[3] = cornerCoords[1] + barLength;
        // Tiles are rounded up by one like columnCount, and the clip trims the excess.
        rowCount = barLength / layoutValues[54] + 1;
    }

    /**Background grid of the panel*/
    private static final void drawGrid() {
        int sourceX = layoutValues[52];
        int sourceY = layoutValues[53];
        int tileWidth = layoutValues[54];
        int tileHeight = layoutValues[55];
        // The clip keeps the extra row and column inside the panel; resetting it afterwards stops
        // it from trimming later draws.
        FontRenderer.setClip(cornerCoords[0], cornerCoords[1], contentWidth, barLength);

        for(int row = 0; row < rowCount; ++row) {
            for(int column = 0; column < columnCount; ++column) {
                int tileX = cornerCoords[0] + tileWidth * column;
                int tileY = cornerCoords[1] + tileHeight * row;
                FontRenderer.drawRegion(guiImages[0], sourceX, sourceY, tileWidth, tileHeight, 0, tileX, tileY, 20);
            }
        }
        FontRenderer.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    /**
     * Opens a text line as a paged, typed view. It needs loadLayout first because it uses
     * scrollLimit, maxPages and the icon size.
     */
    public static final void openPage(int line) {
        SoundPlayer.play(1);
        pageIndex = line;
        // The icon frame comes from the first glyph byte of the line for the current language.
        // Frame 2 puts the icon on the right; any other frame puts it on the left.
        pageSelected = -5 - FontRenderer.getGlyphBytes(GameConfig.language, line)[0];
        leftToRight = pageSelected != 2;
        pageData = FontRenderer.wrapText(pageIndex, scrollLimit);
        totalPages = FontRenderer.countLines(pageIndex, scrollLimit);
        firstPage = 1;
        // Lines per view is the smaller of the text length and maxPages.
        if (totalPages < maxPages) {
            pagesPerView = totalPages;
        } else {
            pagesPerView = maxPages;
        }

        // Last line of the first view
        lastPage = firstPage + pagesPerView - 1;
        lastPageLoaded = FontRenderer.countVisibleChars(pageData, firstPage, lastPage);

        // Start with the first letter
        animStep = 1;
        animTime = System.currentTimeMillis();

        // Set book size and position
        pageWidthPx = FontRenderer.getLineHeight() * pagesPerView;
        // Short texts still get a panel as tall as the icon.
        if (pageWidthPx <= pageThumbHeight) {
            pageWidthPx = pageThumbHeight;
        }
        // The panel ends 1/20 of the screen height plus half the gap above the bottom. For 320 px,
        // 7 lines of 16 and gap 8, the top is at 320-16-112-4 = 188.
        setBarSize(pageWidthPx, GameConfig.screenHeight - GameConfig.screenHeight / 20 - pageWidthPx - gap / 2);

        // Set book thumb start position
        pageStartY = cornerCoords[1];
        // A left icon pushes the text one pixel past its right edge; a right icon leaves the text
        // at the panel's left.
        if (leftToRight) {
            pageStartX = cornerCoords[0];
            endX = pageStartX + pageThumbWidth + 1;
        } else {
            pageStartX = cornerCoords[2] - pageThumbWidth;
            endX = cornerCoords[0];
        }

        // Set text start position
        endY = cornerCoords[1];
        pageActive = true;
    }

    public static final boolean isPageActive() {
        return pageActive;
    }

    /**
     * count is the number of visible phases. Each visible phase is followed by a hidden one, so
     * the limit doubles.
     */
    public static final void startBlink(int line, int count) {
        highlight = line;
        blinkCount = 0;
        blinkMax = count << 1;
    }

    public static final boolean isBlinking() {
        return highlight != -1;
    }

    public static final void setHint(boolean shown) {
        showHint = shown;
    }

    public static final boolean isHint() {
        return showHint;
    }

    /**
     * Sliders 0 and 1 turn a percent into filled segments minus one. With gridWidth 128 and 8 px
     * segments, 50% gives 64/8 - 1 = 7. Slider 2 gives health marks from insets[3].
     */
    public static final void setSlider(int slider, int percent) {
        switch(slider) {
            case 0:
                sliderPos[slider] = percent * gridWidth / 100 / layoutValues[15] - 1;
                break;
            case 1:
                sliderPos[slider] = percent * gridWidth / 100 / layoutValues[15] - 1;
                break;
            case 2:
                sliderPos[slider] = percent * insets[3] / 100;
        }

        // Value fell below 25
        if (percent < 25) {
            // Edge-triggered: the message starts only on the first report below 25, and only
            // sliders 0 and 2 have one. A report of 25 or more rearms it.
            if (!keyPressed[slider]) {
                keyPressed[slider] = true;
                if (!pendingMessage[slider]) {
                    switch(slider) {
                        case 0:
                            startBlink(37, 2);
                            break;
                        case 2:
                            startBlink(38, 2);
                            break;
                    }

                    pendingMessage[slider] = true;
                }
            }
        } else if (keyPressed[slider]) {
            keyPressed[slider] = false;
            pendingMessage[slider] = false;
        }

    }

    /**
     * Stores the digit form of the value for the HUD panel.
     */
    public static final void loadBackground(int rounds) {
        backgroundBytes = FontRenderer.intToDigits(rounds);
    }

    /**
     * Draws one side column: background tiles from topY down, filled segments from bottomY up, the
     * cap at bottomY, and the icon over the cap when it is not -1.
     */
    private static final void drawSlider(boolean onLeft, int filledSegments, int iconRegion) {
        int sideAnchor = onLeft ? 4 : 8;
        int edgeX = onLeft ? 0 : GameConfig.screenWidth;
        int sourceX = layoutValues[8];
        int sourceY = layoutValues[9];
        int width = layoutValues[10];
        int height = layoutValues[11];
        int y = topY;

        int index;
        // The flag (16 or 32) combined with 4 or 8 is the only thing that differs between the left
        // and right columns, besides the edge x.
        for(index = 0; index < rowsCount; ++index) {
            FontRenderer.drawRegion(guiImages[0], sourceX, sourceY, width, height, 0, edgeX, y, 16 | sideAnchor);
            y += height;
        }

        sourceX = layoutValues[12];
        sourceY = layoutValues[13];
        width = layoutValues[14];
        height = layoutValues[15];
        y = bottomY;

        for(index = 0; index < filledSegments; ++index) {
            FontRenderer.drawRegion(guiImages[0], sourceX, sourceY, width, height, 0, edgeX, y, 32 | sideAnchor);
            y -= height;
        }

        sourceX = layoutValues[0];
        sourceY = layoutValues[1];
        width = layoutValues[2];
        height = layoutValues[3];
        FontRenderer.drawRegion(guiImages[0], sourceX, sourceY, width, height, 0, edgeX, bottomY, 16 | sideAnchor);
        if (iconRegion != -1) {
            index = iconRegion << 2;
            sourceX = layoutValues[index];
            sourceY = layoutValues[index + 1];
            width = layoutValues[index + 2];
            height = layoutValues[index + 3];
            FontRenderer.drawRegion(guiImages[0], sourceX, sourceY, width, height, 0, edgeX, bottomY, 16 | sideAnchor);
        }

    }

    /**
     * Initializes the menu
     * */
    public static final void openMenu() {

        // The selection returns to the centre item. The select key is cleared so the press that
        // opened the menu does not confirm an item.
        menuSelection = 0;
        if (menuFits) {
            setBarSize(menuMaxWidth, menuStartX);
        }
        GameCanvas.keyState[7] = false;
        menuActive = true;
    }

    public static final void closeMenu() {
        menuActive = false;
    }

    /**
     * Item 0 sits at screen centre. Items 1..3 form a column to the right, and 4..6 mirror them on
     * the left, with rows 1.5 item sizes plus 2 px apart.
     */
    private static void layoutMenu() {
        menuItemSize = 2 * layoutValues[47];
        menuItemSize += layoutValues[51];
        menuHalfSize = menuItemSize / 2;
        menuPositions[0] = GameConfig.halfWidth;
        menuPositions[1] = GameConfig.halfHeight;

        int index;
        int value;
        // For index 1, 2 and 3 the factor (2-index) is 1, 0 and -1, giving top, middle and bottom
        // rows. Slot value+6 is the matching left item 4..6.
        for(index = 1; index < 4; ++index) {
            value = index << 1;
            menuPositions[value] = GameConfig.halfWidth + menuItemSize * 3 / 2 + 2;
            menuPositions[value + 1] = GameConfig.halfHeight - (2 + menuItemSize * 3 / 2) * (2 - index);
            menuPositions[value + 6] = GameConfig.halfWidth - menuItemSize * 3 / 2 - 2;
            menuPositions[value + 6 + 1] = menuPositions[value + 1];
        }

        // Shift binds looser than plus, so this is halfHeight minus twice (itemSize+2).
        menuSpace = GameConfig.halfHeight - (menuItemSize + 2 << 1);
        byte lineHeight = FontRenderer.getLineHeight();
        // The tallest of the seven wrapped descriptions sets the panel height, so changing the
        // selection never resizes it.
        menuMaxWidth = FontRenderer.countLines(GameConfig.menuLines[0], contentWidth) * lineHeight;

        for(index = 1; index < 7; ++index) {
            value = FontRenderer.countLines(GameConfig.menuLines[index], contentWidth) * lineHeight;
            if (value > menuMaxWidth) {
                menuMaxWidth = value;
            }
        }

        menuStartX = GameConfig.screenHeight - menuMaxWidth - gap / 2;
        menuCenterY = menuStartX + menuMaxWidth / 2;
        menuFits = menuSpace >= menuMaxWidth;
    }

    private static final void menuAction(boolean confirmed) {
        // An item runs only on confirm with energy strictly above its cost. Success spends the
        // cost and closes the menu; items 1..3 select modes 0..2.
        if (confirmed && GameLoop.getEnergy() > GameConfig.menuCosts[menuSelection]) {
            GameLoop.consumeEnergy(GameConfig.menuCosts[menuSelection]);
            switch(menuSelection) {
                case 0:
                    GameLoop.setSideTurn(false);
                    break;
                case 1:
                case 2:
                case 3:
                    GameLoop.setMode(menuSelection - 1);
                    break;
                case 4:
                    GameLoop.heal();
                    break;
                case 5:
                    GameLoop.toggleTracking();
                    break;
                case 6:
                    GameLoop.cancelTurn();
            }

            menuActive = false;
        } else {
            // Navigation, and a confirm without enough energy, both play sound 0 and preview the
            // weapon for items 1..3, or -1 for the others.
            SoundPlayer.play(0);
            if (menuSelection >= 1 && menuSelection <= 3) {
                GameLoop.previewWeapon(menuSelection - 1);
            } else {
                GameLoop.previewWeapon(-1);
            }
        }

    }

    private static final void handleMenuInput() {
        // Keys 4 and 10 step within a column and stop at its ends; the centre item does not move.
        if (GameCanvas.keyState[4]) {
            GameCanvas.keyState[4] = false;
            switch(menuSelection) {
                case 2:
                    menuSelection = 1;
                    break;
                case 3:
                    menuSelection = 2;
                    break;
                case 5:
                    menuSelection = 4;
                    break;
                case 6:
                    menuSelection = 5;
            }

            menuAction(false);
        } else if (GameCanvas.keyState[10]) {
            GameCanvas.keyState[10] = false;
            switch(menuSelection) {
                case 1:
                    menuSelection = 2;
                    break;
                case 2:
                    menuSelection = 3;
                    break;
                case 4:
                    menuSelection = 5;
                    break;
                case 5:
                    menuSelection = 6;
            }

            menuAction(false);
        } else if (GameCanvas.keyState[6]) {
            // Key 6 moves from the right column to the centre and from the centre to item 5. Key 8
            // moves from the left column to the centre and from the centre to item 2.
            GameCanvas.keyState[6] = false;
            if (menuSelection >= 1 && menuSelection <= 3) {
                menuSelection = 0;
            } else if (menuSelection == 0) {
                menuSelection = 5;
            }

            menuAction(false);
        } else if (GameCanvas.keyState[8]) {
            GameCanvas.keyState[8] = false;
            if (menuSelection >= 4 && menuSelection <= 6) {
                menuSelection = 0;
            } else if (menuSelection == 0) {
                menuSelection = 2;
            }

            menuAction(false);
        } else if (GameCanvas.keyState[7]) {
            GameCanvas.keyState[7] = false;
            menuAction(true);
        } else if (GameCanvas.pointerPosition[0] != -1) {
            // Each item's hit square is menuItemSize wide, centred on its point.
            int[] itemRect = new int[]{0, 0, menuItemSize, menuItemSize};

            for(int item = 0; item < 7; ++item) {
                itemRect[0] = menuPositions[item << 1] - menuHalfSize;
                itemRect[1] = menuPositions[(item << 1) + 1] - menuHalfSize;
                if (MathUtil.isPointInRect(itemRect, GameCanvas.pointerPosition)) {
                    GameCanvas.clearPointer();
                    menuSelection = item;
                    GameCanvas.keyState[7] = true;
                    // The tap selects the item and fakes a select press. The recursive call
                    // reaches the select branch unless a direction key is also pending.
                    handleMenuInput();
                    return;
                }
            }
        }

    }

    public static final void startPuzzle() {
        // The sequence has 5 + difficulty cells. The first update call runs here, so the opening
        // message starts at once.
        puzzleLength = 5 + GameConfig.difficulty;
        puzzleOrder = new int[puzzleLength];
        puzzleIndex = 0;
        dialogCurrent = 0;
        puzzleWait = true;
        puzzleState = 0;
        puzzleShowing = true;
        updatePuzzle();
        puzzleActive = true;
    }

    /**
     * Does nothing unless the state is 0. A failure sets state 1 but leaves puzzleActive set;
     * resetState clears it.
     */
    private static final void updatePuzzle() {
        if (puzzleState == 0) {
            if (puzzleShowing) {

                // nextStepTime may be stale from an earlier run, so the first step can fire
                // immediately.
                if (nextStepTime < System.currentTimeMillis()) {
                    // This is checked before the gap branch, so input begins right after the last
                    // cell's 800 ms display, with no final 266 ms gap.
                    if (puzzleIndex == puzzleLength) {
                        puzzleIndex = 0;
                        dialogCurrent = puzzleOrder[puzzleIndex] - 1;
                        puzzleShowing = false;
                        puzzleWait = false;
                        startBlink(350, 1);
                        // The answer time is 3 × length × 800 ms; for 6 cells that is 14400 ms.
                        nextStepTime = System.currentTimeMillis() + 3 * puzzleLength * 800;
                        return;
                    }

                    if (puzzleWait) {
                        if (puzzleIndex == 0) {
                            startBlink(349, 1);
                        }

                        // Cells are random in 0..8, so a cell may repeat.
                        dialogCurrent = MathUtil.randomInt(9);
                        puzzleOrder[puzzleIndex] = dialogCurrent + 1;
                        ++puzzleIndex;
                        nextStepTime = System.currentTimeMillis() + 800L;
                        puzzleWait = false;
                    } else {
                        // Waits out the 266 ms gap between two shown cells.
                        nextStepTime = System.currentTimeMillis() + 266L;
                        puzzleWait = true;
                    }

                    return;
                }

            } else {
                // Time is up
                if (nextStepTime < System.currentTimeMillis()) {
                    // The deadline has passed before the sequence was completed.
                    failPuzzle();
                    return;
                }

                // Check for keypress
                if (puzzleIndex < puzzleLength) {
                    for (int i = 0; i < 9; ++i) {
                        // Check key press states
                        if (GameCanvas.keyState[i + 3]) {
                            // Keys 3..11 stand for cells 0..8. A correct key advances the expected
                            // cell; a wrong key fails the puzzle.
                            GameCanvas.keyState[i + 3] = false;
                            // Was the right button pressed?
                            if (i == dialogCurrent) {
                                ++puzzleIndex;
                                if (puzzleIndex < puzzleLength) {
                                    dialogCurrent = puzzleOrder[puzzleIndex] - 1;
                                }
                            } else {

                                failPuzzle();
                            }
                        }
                    }

                    // A tap must be strictly inside the board.
                    if (GameCanvas.pointerPosition[0] == -1) {
                        return;
                    }

                    if (GameCanvas.pointerPosition[0] <= dialogCoords[8]) {
                        return;
                    }

                    if (GameCanvas.pointerPosition[0] >= dialogCoords[14]) {
                        return;
                    }

                    if (GameCanvas.pointerPosition[1] <= dialogCoords[9]) {
                        return;
                    }

                    if (GameCanvas.pointerPosition[1] >= dialogCoords[15]) {
                        return;
                    }

                    int tapX = GameCanvas.pointerPosition[0] - dialogCoords[8];
                    int tapY = GameCanvas.pointerPosition[1] - dialogCoords[9];
                    // Dividing by puzzleCell maps a tap to a column and row. Taps on the far
                    // separator can land outside 0..2 and are ignored.
                    int tapColumn = tapX / puzzleCell;
                    int tapRow = tapY / puzzleCell;
                    if (tapColumn >= 0 && tapColumn < 3 && tapRow >= 0 && tapRow < 3) {
                        int tapCell = tapRow * 3 + tapColumn;
                        if (tapCell == dialogCurrent) {
                            ++puzzleIndex;
                            if (puzzleIndex < puzzleLength) {
                                dialogCurrent = puzzleOrder[puzzleIndex] - 1;
                            }
                        } else {
                            failPuzzle();
                        }
                    }

                    GameCanvas.clearPointer();
                    return;
                }

                // Every cell was entered correctly.
                puzzleState = 2;
                puzzleActive = false;
            }
        }
    }

    private static final void failPuzzle() {
        // Marks the failure and starts the failure message.
        nextStepTime = System.currentTimeMillis();
        puzzleState = 1;
        startBlink(351, 1);
    }

    /**
     * 0 running, 1 failed, 2 solved.
     */
    public static final int getPuzzleState() {
        return puzzleState;
    }

    /**
     * Lets callers reset or override the result without touching puzzleActive.
     */
    public static final void setPuzzleState(int state) {
        puzzleState = state;
    }

    public static final void openDialog(int line) {
        dialogId = line;
        // Height covers the text lines, 2 px, the bar height and two marker heights, and the panel
        // is centred vertically.
        dialogHeight = FontRenderer.getLineHeight() * FontRenderer.countLines(dialogId, contentWidth) + 2 + layoutValues[103] + 2 * layoutValues[119];
        dialogTopY = GameConfig.halfHeight - dialogHeight / 2;
        dialogBottomEdge = dialogTopY + dialogHeight;
        setBarSize(dialogHeight, dialogTopY);
        // The bar row sits one marker height above the panel bottom, with the lower marker one bar
        // height above it.
        dialogTop = dialogTopY + dialogHeight - layoutValues[119];
        dialogBottomY = dialogTop - layoutValues[103];
        // The tick count, choice, start time and drawn flag are reset so a new dialog cannot reuse
        // an earlier result.
        dialogTicks = 0;
        dialogChoice = -1;
        dialogStartTime = System.currentTimeMillis();
        dialogDrawn = false;
        dialogOpen = true;
    }

    public static final void closeDialog() {
        dialogOpen = false;
    }

    public static final boolean isDialogOpen() {
        return dialogOpen;
    }

    /**
     * Returns the millisecond figure computed in loadLayout.
     */
    public static final int getMenuX() {
        return menuX;
    }

    /**
     * -1 until the bar is stopped, then 0 for a stop at the middle, growing by one per band away
     * from it.
     */
    public static final int getDialogChoice() {
        return dialogChoice;
    }
}
