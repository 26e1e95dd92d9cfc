import javax.microedition.lcdui.Image;

public final class BookScreen {
    private static final int[] layoutValues = new int[120];
    private static final int[] insets = new int[6];
    private static final Image[] guiImages = new Image[2];
    private static boolean pageActive = false;
    private static boolean menuActive = false;
    private static boolean drawScene = true;
    private static int zoom = 1;
    private static int gap = 0;
    private static int barLength = 0;
    private static int columnCount = 0;
    private static int rowCount = 0;
    private static int contentWidth = 0;
    private static int marginX = 0;
    private static int idxTop = 1;
    private static int idxMid = 2;
    private static int idxBottom = 3;
    private static int[] cornerCoords = new int[4];
    private static byte[] pageData = null;
    private static int pageIndex = -1;
    private static int pageSelected = -1;
    private static int pageStartX = 0;
    private static int pageStartY = 0;
    /**Width of one frame in the page icon strip*/
    private static int pageThumbWidth = 0;
    private static int pageThumbHeight = 0;
    private static boolean leftToRight = false;
    private static int pageWidthPx = 0;
    private static int endX = 0;
    private static int endY = 0;
    /**Text width left beside the page icon*/
    private static int scrollLimit = 0;
    private static int maxPages = 0;
    private static int totalPages = 0;
    private static int pagesPerView = 0;
    private static int firstPage = 0;
    private static int lastPage = 0;
    private static int lastPageLoaded = 0;
    private static int animStep = 0;
    private static boolean blink = true;
    private static long animTime = 0L;
    private static int highlight = -1;
    private static long nextBlinkTime = -1L;
    private static int blinkCount = 0;
    private static int blinkMax = 0;
    private static long holdStart = -1L;
    private static byte[] backgroundBytes = null;
    private static final int[] sliderPos = new int[3];
    private static final boolean[] keyPressed = new boolean[3];
    private static final long[] keyPressTime = new long[3];
    private static int topY = 0;
    private static int bottomY = 0;
    private static int rowsCount = 0;
    private static int gridWidth = 0;
    private static boolean[] pendingMessage = new boolean[3];
    private static boolean showHint = false;
    private static final int[] menuIconIds = new int[]{15, 16, 17, 18, 21, 22, 23};
    private static int menuSelection = 0;
    private static final int[] menuPositions = new int[14];
    private static int menuItemSize = 0;
    private static int menuHalfSize = 0;
    private static int menuMaxWidth = 0;
    private static int menuCenterY = 0;
    private static int menuSpace = 0;
    private static int menuStartX = 0;
    private static boolean menuFits = true;
    private static final int[] dialogCoords = new int[16];
    private static int dialogSize = 0;
    private static int dialogRows = 0;
    private static int dialogCellColumns = 0;
    private static int dialogCellRows = 0;
    private static int dialogCurrent = 0;
    private static long nextStepTime = 0L;
    private static boolean puzzleActive = false;
    private static int puzzleState = 1;
    private static int puzzleCell = 0;
    private static int puzzleLength = 0;
    private static boolean puzzleShowing = true;
    private static int puzzleIndex = 0;
    private static int[] puzzleOrder;
    private static boolean puzzleWait = true;
    private static int dialogId = -1;
    private static int dialogHeight = 0;
    private static int thumbCount = 0;
    private static int dialogTop = 0;
    private static int dialogBottomY = 0;
    private static int dialogX = 0;
    private static int dialogWidth = 0;
    private static int dialogTicks = 0;
    private static int dialogMaxTicks;
    private static int dialogHalfTick;
    private static int dialogTickStep;
    private static int dialogChoice = -1;
    private static long dialogStartTime = 0L;
    private static boolean dialogOpen = false;
    private static boolean dialogDrawn = false;
    private static int menuX = 0;
    private static int dialogTopY = 0;
    private static int dialogBottomEdge = 0;

    public static final void loadLayout(int[] var0, int[] var1) {
        StringBuffer var4 = new StringBuffer("/gui");

        for(int var5 = 0; var5 < 2; ++var5) {
            var4.append(var5);
            guiImages[var5] = FontRenderer.loadImage(var4.toString());
            var4.setLength("/gui".length());
        }

        for(int var6 = 0; var6 < 120; ++var6) {
            layoutValues[var6] = var0[var6];
        }

        for(int var7 = 0; var7 < 6; ++var7) {
            insets[var7] = var1[var7];
        }

        int var2 = 3 * layoutValues[2] + 2 * layoutValues[46];
        contentWidth = GameConfig.screenWidth - var2;
        columnCount = contentWidth / layoutValues[54] + 1;
        cornerCoords[0] = GameConfig.halfWidth - contentWidth / 2;
        cornerCoords[2] = cornerCoords[0] + contentWidth;
        gap = 2 * layoutValues[46];
        int var3 = GameConfig.screenHeight - layoutValues[3] - layoutValues[7] - layoutValues[31];
        rowsCount = var3 / 2 / layoutValues[11];
        gridWidth = rowsCount * layoutValues[11];
        topY = GameConfig.halfHeight - gridWidth / 2;
        bottomY = topY + gridWidth;
        layoutMenu();
        if (GameConfig.screenHeight > 160) {
            maxPages = (GameConfig.halfHeight - GameConfig.screenHeight / 20 - gap) / FontRenderer.getLineHeight() - 1;
        } else {
            maxPages = (GameConfig.screenHeight - topY - GameConfig.screenHeight / 20 - gap) / FontRenderer.getLineHeight() - 1;
        }

        pageThumbHeight = guiImages[1].getHeight();
        pageThumbWidth = guiImages[1].getWidth() / 3;
        scrollLimit = contentWidth - pageThumbWidth;
        int var8 = layoutValues[111];
        int var9 = layoutValues[110];
        int var10 = layoutValues[115] + 2;
        int var11 = (var10 + 1) / 2;
        dialogSize = 3 * var10 + (var8 << 1);
        dialogCoords[0] = GameConfig.halfWidth - var11 - var8 - var10;
        dialogCoords[1] = GameConfig.halfHeight - var11 - var8;
        dialogCoords[2] = dialogCoords[0];
        dialogCoords[3] = dialogCoords[1] + var10 + var8;
        dialogCoords[4] = GameConfig.halfWidth - var11 - var8;
        dialogCoords[5] = GameConfig.halfHeight - var11 - var8 - var10;
        dialogCoords[6] = dialogCoords[4] + var10 + var8;
        dialogCoords[7] = dialogCoords[5];
        dialogCoords[8] = dialogCoords[0];
        dialogCoords[9] = dialogCoords[5];
        dialogCoords[10] = dialogCoords[0] + dialogSize;
        dialogCoords[11] = dialogCoords[5];
        dialogCoords[12] = dialogCoords[0];
        dialogCoords[13] = dialogCoords[5] + dialogSize;
        dialogCoords[14] = dialogCoords[10];
        dialogCoords[15] = dialogCoords[13];
        dialogRows = dialogSize / var9 + 1;
        dialogCellRows = dialogSize / layoutValues[55] + 1;
        dialogCellColumns = dialogSize / layoutValues[55] + 1;
        puzzleCell = layoutValues[115] + 2 + layoutValues[111];
        thumbCount = contentWidth / layoutValues[102] + 1;
        dialogWidth = contentWidth - 2 * layoutValues[98];
        dialogMaxTicks = dialogWidth / layoutValues[106];
        dialogX = GameConfig.halfWidth - dialogWidth / 2;
        dialogHalfTick = dialogMaxTicks / 2;
        dialogTickStep = dialogMaxTicks / 10;
        menuX = (dialogMaxTicks + dialogTickStep) * 50;
    }

    public static final void resetState() {
        menuActive = false;
        puzzleActive = false;
        pageActive = false;
        dialogOpen = false;
        highlight = -1;
    }

    public static final void setDrawScene(boolean var0) {
        drawScene = var0;
    }

    public static final void setZoom(int var0) {
        zoom = var0;
    }

    public static final void update() {
        // Menu active
        if (menuActive) {
            handleMenuInput();

        // Page active
        } else if (pageActive) {
            boolean var2;
            // Check if the select key was pressed
            if (GameCanvas.keyState[7]) {
                var2 = true;
            } else {
                var2 = false;
            }
            // Otherwise check pointer position
            if (!var2 && GameCanvas.pointerPosition[0] != -1 && GameCanvas.pointerPosition[0] > cornerCoords[0] && GameCanvas.pointerPosition[0] < cornerCoords[2] && GameCanvas.pointerPosition[1] > cornerCoords[1] && GameCanvas.pointerPosition[1] < cornerCoords[3]) {
                var2 = true;
                GameCanvas.clearPointer();
            }

            if (var2) {
                GameCanvas.keyState[7] = false;
                // Skip to the end of the typing or to the next view
                if (animStep < lastPageLoaded) {
                    animStep = lastPageLoaded;
                } else if (animStep == lastPageLoaded && lastPage == totalPages) {
                    pageActive = false;
                } else if (animStep == lastPageLoaded) {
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

                    lastPageLoaded = FontRenderer.countVisibleChars(pageData, firstPage, lastPage);
                    animStep = 1;
                    animTime = System.currentTimeMillis();
                    blink = true;
                }
            }

            // Advance the typing animation
            if (animStep < lastPageLoaded) {
                int var3 = (int)(System.currentTimeMillis() - animTime) / 60;
                if (var3 > 0) {
                    animStep += var3;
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
            if (dialogTicks < dialogMaxTicks) {
                dialogTicks = (int)(System.currentTimeMillis() - dialogStartTime) / 50;
                if (dialogTicks > dialogMaxTicks) {
                    dialogTicks = dialogMaxTicks;
                }
            }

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
                dialogChoice = MathUtil.toStep(dialogTicks - dialogHalfTick) / dialogTickStep;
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

    public static final boolean isBusy() {
        return menuActive || pageActive || puzzleActive || dialogOpen;
    }

    public static final void paint() {
        if (GameLoop.isAlive() && !LevelManager.isOnLastStep()) {
            if (drawScene) {
                FontRenderer.drawSelector(GameLoop.getRate(), GameLoop.hasTarget(), zoom);
            }

            FontRenderer.drawHud();
            FontRenderer.drawStatus();
            if (showHint) {
                int var1 = 0;
                int[] var2 = {4, 5, 6};

                for(var1 = 0; var1 < 3; ++var1) {
                    if (keyPressed[var1]) {
                        int var3 = (int)(System.currentTimeMillis() - keyPressTime[1]) / 150;
                        if (var3 % 2 == 0) {
                            var2[var1] = -1;
                        }
                    }
                }

                drawSlider(true, sliderPos[1], var2[1]);
                drawSlider(false, sliderPos[0], var2[0]);
                int var12 = sliderPos[2];
                byte[] var13 = backgroundBytes;
                int var4 = var2[2];

                int var5 = layoutValues[28];
                int var6 = layoutValues[29];
                int var7 = layoutValues[30];
                int var8 = layoutValues[31];
                FontRenderer.drawRegion(guiImages[0], var5, var6, var7, var8, 0, 0, 0, 20);
                int var9 = var7;
                if (var4 != -1) {
                    int var10 = layoutValues[var4 << 2];
                    int var11 = layoutValues[(var4 << 2) + 1];
                    var7 = layoutValues[(var4 << 2) + 2];
                    var8 = layoutValues[(var4 << 2) + 3];
                    FontRenderer.drawRegion(guiImages[0], var10, var11, var7, var8, 0, 0, 0, 20);
                }

                int var14 = layoutValues[32];
                int var15 = layoutValues[33];
                var7 = layoutValues[34];
                var8 = layoutValues[35];
                FontRenderer.drawRegion(guiImages[0], var14, var15, var7, var8, 0, var9, 0, 20);
                int var16 = insets[0];
                int var17 = insets[1];
                if (var12 >= 1) {
                    var14 = layoutValues[36];
                    var15 = layoutValues[37];
                    var7 = layoutValues[38];
                    var8 = layoutValues[39];
                    FontRenderer.drawRegion(guiImages[0], var14, var15, var7, var8, 0, var16, var17, 20);
                    var14 = layoutValues[40];
                    var15 = layoutValues[41];
                    var7 = layoutValues[42];
                    var8 = layoutValues[43];

                    for(int var18 = 1; var18 < var12; ++var18) {
                        var16 += insets[2];
                        FontRenderer.drawRegion(guiImages[0], var14, var15, var7, var8, 0, var16, var17, 20);
                    }
                }

                if (var13 != null) {
                    FontRenderer.drawBytes(var13, insets[4], insets[5], 5);
                }

                if (GameLoop.soundEnabled) {
                    FontRenderer.drawLine(68, GameConfig.screenWidth, 0, 2);
                }

                if (GameLoop.infiniteShield) {
                    FontRenderer.drawLine(69, GameConfig.screenWidth, FontRenderer.getLineHeight(), 2);
                }

                if (GameLoop.musicEnabled) {
                    FontRenderer.drawLine(348, GameConfig.screenWidth, 2 * FontRenderer.getLineHeight(), 2);
                }
            }

            if (menuActive) {
                for(int var19 = 0; var19 < 7; ++var19) {
                    int var22 = menuPositions[var19 << 1];
                    int var25 = menuPositions[(var19 << 1) + 1];
                    int var28 = menuIconIds[var19];
                    boolean var31;
                    if (menuSelection == var19) {
                        var31 = true;
                    } else {
                        var31 = false;
                    }

                    int var34 = var28;

                    int var37;
                    if (var31) {
                        var37 = layoutValues[56];
                        int var40 = layoutValues[57];
                        int var43 = layoutValues[58];
                        int var44 = layoutValues[59];
                        FontRenderer.drawRegion(guiImages[0], var37, var40, var43, var44, 0, var22, var25, 40);
                        FontRenderer.drawRegion(guiImages[0], var37, var40, var43, var44, 5, var22, var25, 36);
                        FontRenderer.drawRegion(guiImages[0], var37, var40, var43, var44, 3, var22, var25, 20);
                        FontRenderer.drawRegion(guiImages[0], var37, var40, var43, var44, 6, var22, var25, 24);
                    }

                    if (var34 != -1) {
                        var37 = var34 << 2;
                        int var38 = layoutValues[var37];
                        int var41 = layoutValues[var37 + 1];
                        int var45 = layoutValues[var37 + 2];
                        int var49 = layoutValues[var37 + 3];
                        FontRenderer.drawRegion(guiImages[0], var38, var41, var45, var49, 0, var22, var25, 3);
                    }
                }

                if (menuFits) {
                    drawGrid();
                    FontRenderer.drawLine(GameConfig.iconIds[menuSelection], GameConfig.halfWidth, menuCenterY, 5);
                }
            } else if (puzzleActive) {
                int var20 = layoutValues[52];
                int var23 = layoutValues[53];
                int var26 = layoutValues[54];
                int var29 = layoutValues[55];
                FontRenderer.setClip(dialogCoords[8], dialogCoords[9], dialogSize, dialogSize);

                int var32;
                int var35;
                for(var32 = 0; var32 < dialogCellRows; ++var32) {
                    for(var35 = 0; var35 < dialogCellColumns; ++var35) {
                        FontRenderer.drawRegion(guiImages[0], var20, var23, var26, var29, 0, dialogCoords[8] + var35 * var26, dialogCoords[9] + var32 * var29, 20);
                    }
                }

                var20 = layoutValues[108];
                var23 = layoutValues[109];
                var26 = layoutValues[110];
                var29 = layoutValues[111];

                for(var32 = 0; var32 < dialogRows; ++var32) {
                    FontRenderer.drawRegion(guiImages[0], var20, var23, var26, var29, 0, dialogCoords[0] + var32 * var26, dialogCoords[1] - var29, 20);
                    FontRenderer.drawRegion(guiImages[0], var20, var23, var26, var29, 0, dialogCoords[2] + var32 * var26, dialogCoords[3], 20);
                }

                for(var32 = 0; var32 < dialogRows; ++var32) {
                    FontRenderer.drawRegion(guiImages[0], var20, var23, var26, var29, 5, dialogCoords[4], dialogCoords[5] + var32 * var26, 20);
                    FontRenderer.drawRegion(guiImages[0], var20, var23, var26, var29, 5, dialogCoords[6], dialogCoords[7] + var32 * var26, 20);
                }

                var20 = layoutValues[112];
                var23 = layoutValues[113];
                var26 = layoutValues[114];
                var29 = layoutValues[115];

                for(var32 = 0; var32 < 9; ++var32) {
                    var35 = dialogCoords[8] + 2 + var32 % 3 * puzzleCell - layoutValues[111];
                    int var14 = dialogCoords[9] + 2 + var32 / 3 * puzzleCell - layoutValues[111];
                    FontRenderer.drawGlyph(var32 + 1, var35 + var26 / 2, var14 + var29 / 2, 5);
                }

                if (!puzzleWait && (puzzleShowing || !puzzleShowing && puzzleIndex > 0)) {
                    int var36 = puzzleOrder[puzzleIndex - 1] - 1;
                    int var39 = var36 % 3;
                    int var42 = var36 / 3;
                    int var46 = dialogCoords[8] + 2 + var39 * (var29 + 2 + layoutValues[111]) - layoutValues[111];
                    int var48 = dialogCoords[9] + 2 + var42 * (var29 + 2 + layoutValues[111]) - layoutValues[111];
                    FontRenderer.drawRegion(guiImages[0], var20, var23, var26, var29, 0, var46, var48, 20);
                    FontRenderer.drawGlyph(var36 + 1, var46 + var26 / 2, var48 + var29 / 2, 5);
                }
            } else if (pageActive) {
                drawGrid();
                if (pageSelected != -1) {
                    FontRenderer.drawRegion(guiImages[1], pageSelected * pageThumbWidth, 0, pageThumbWidth, pageThumbHeight, 0, pageStartX, pageStartY, 20);
                }

                FontRenderer.drawTypedText(pageIndex, pageData, animStep, firstPage, pagesPerView, scrollLimit, endX, endY, blink, 4);
            } else if (dialogOpen) {
                drawGrid();
                FontRenderer.setClip(cornerCoords[0], 0, contentWidth, GameConfig.screenHeight);
                int var21 = layoutValues[100];
                int var24 = layoutValues[101];
                int var27 = layoutValues[102];
                int var30 = layoutValues[103];

                int var33;
                for(var33 = 0; var33 < thumbCount; ++var33) {
                    FontRenderer.drawRegion(guiImages[0], var21, var24, var27, var30, 0, cornerCoords[0] + var33 * var27, dialogTop, 36);
                }

                FontRenderer.setClip(dialogX, 0, dialogWidth, GameConfig.screenHeight);
                var21 = layoutValues[104];
                var24 = layoutValues[105];
                var27 = layoutValues[106];
                var30 = layoutValues[107];

                for(var33 = 0; var33 < dialogTicks; ++var33) {
                    FontRenderer.drawRegion(guiImages[0], var21, var24, var27, var30, 0, dialogX + var33 * var27, dialogTop, 36);
                }

                FontRenderer.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                var21 = layoutValues[96];
                var24 = layoutValues[97];
                var27 = layoutValues[98];
                var30 = layoutValues[99];
                FontRenderer.drawRegion(guiImages[0], var21, var24, var27, var30, 0, cornerCoords[0], dialogTop, 40);
                FontRenderer.drawRegion(guiImages[0], var21, var24, var27, var30, 2, cornerCoords[2], dialogTop, 36);
                FontRenderer.drawLine(dialogId, GameConfig.halfWidth, cornerCoords[1], 5);
                var21 = layoutValues[116];
                var24 = layoutValues[117];
                var27 = layoutValues[118];
                var30 = layoutValues[119];
                FontRenderer.drawRegion(guiImages[0], var21, var24, var27, var30, 0, GameConfig.halfWidth, cornerCoords[3], 33);
                FontRenderer.drawRegion(guiImages[0], var21, var24, var27, var30, 3, GameConfig.halfWidth, dialogBottomY, 33);
                dialogDrawn = true;
            }
        }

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

            if (blinkCount % 2 == 1 && highlight != -1) {
                if (GameConfig.screenHeight > 160) {
                    FontRenderer.drawSpacedLine(highlight, contentWidth, GameConfig.halfWidth, topY, 9);
                } else {
                    FontRenderer.drawSpacedLine(highlight, contentWidth, GameConfig.halfWidth, GameConfig.screenHeight, 9);
                }
            }
        }
    }

    private static final void setBarSize(int var0, int var1) {

        barLength = var0;
        cornerCoords[1] = var1;
        cornerCoords[3] = cornerCoords[1] + barLength;
        rowCount = barLength / layoutValues[54] + 1;
    }

    /**Background grid of the panel*/
    private static final void drawGrid() {
        byte var2 = 0;
        int var3 = 0;
        byte var4 = 0;
        byte var5 = 0;
        int var6 = layoutValues[52];
        int var7 = layoutValues[53];
        int var8 = layoutValues[54];
        int var9 = layoutValues[55];
        FontRenderer.setClip(cornerCoords[0], cornerCoords[1], contentWidth, barLength);

        for(int var10 = 0; var10 < rowCount; ++var10) {
            for(int var11 = 0; var11 < columnCount; ++var11) {
                int var12 = cornerCoords[0] + var8 * var11;
                int var13 = cornerCoords[1] + var9 * var10;
                FontRenderer.drawRegion(guiImages[0], var6, var7, var8, var9, 0, var12, var13, 20);
            }
        }
        FontRenderer.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    public static final void openPage(int var0) {
        SoundPlayer.play(1);
        pageIndex = var0;
        pageSelected = -5 - FontRenderer.getGlyphBytes(GameConfig.speedLevel, var0)[0];
        leftToRight = pageSelected != 2;
        pageData = FontRenderer.wrapText(pageIndex, scrollLimit);
        totalPages = FontRenderer.countLines(pageIndex, scrollLimit);
        firstPage = 1;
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
        if (pageWidthPx <= pageThumbHeight) {
            pageWidthPx = pageThumbHeight;
        }
        setBarSize(pageWidthPx, GameConfig.screenHeight - GameConfig.screenHeight / 20 - pageWidthPx - gap / 2);

        // Set book thumb start position
        pageStartY = cornerCoords[1];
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

    public static final void startBlink(int var0, int var1) {
        highlight = var0;
        blinkCount = 0;
        blinkMax = var1 << 1;
    }

    public static final boolean isBlinking() {
        return highlight != -1;
    }

    public static final void setHint(boolean var0) {
        showHint = var0;
    }

    public static final boolean isHint() {
        return showHint;
    }

    public static final void setSlider(int var0, int var1) {
        switch(var0) {
            case 0:
                sliderPos[var0] = var1 * gridWidth / 100 / layoutValues[15] - 1;
                break;
            case 1:
                sliderPos[var0] = var1 * gridWidth / 100 / layoutValues[15] - 1;
                break;
            case 2:
                sliderPos[var0] = var1 * insets[3] / 100;
        }

        // Value fell below 25
        if (var1 < 25) {
            if (!keyPressed[var0]) {
                keyPressed[var0] = true;
                if (!pendingMessage[var0]) {
                    switch(var0) {
                        case 0:
                            startBlink(37, 2);
                            break;
                        case 2:
                            startBlink(38, 2);
                            break;
                    }

                    pendingMessage[var0] = true;
                }
            }
        } else if (keyPressed[var0]) {
            keyPressed[var0] = false;
            pendingMessage[var0] = false;
        }

    }

    public static final void loadBackground(int var0) {
        backgroundBytes = FontRenderer.intToDigits(var0);
    }

    private static final void drawSlider(boolean var0, int var1, int var2) {
        int var3 = var0 ? 4 : 8;
        int var4 = var0 ? 0 : GameConfig.screenWidth;
        int var5 = layoutValues[8];
        int var6 = layoutValues[9];
        int var7 = layoutValues[10];
        int var8 = layoutValues[11];
        int var9 = topY;

        int var10;
        for(var10 = 0; var10 < rowsCount; ++var10) {
            FontRenderer.drawRegion(guiImages[0], var5, var6, var7, var8, 0, var4, var9, 16 | var3);
            var9 += var8;
        }

        var5 = layoutValues[12];
        var6 = layoutValues[13];
        var7 = layoutValues[14];
        var8 = layoutValues[15];
        var9 = bottomY;

        for(var10 = 0; var10 < var1; ++var10) {
            FontRenderer.drawRegion(guiImages[0], var5, var6, var7, var8, 0, var4, var9, 32 | var3);
            var9 -= var8;
        }

        var5 = layoutValues[0];
        var6 = layoutValues[1];
        var7 = layoutValues[2];
        var8 = layoutValues[3];
        FontRenderer.drawRegion(guiImages[0], var5, var6, var7, var8, 0, var4, bottomY, 16 | var3);
        if (var2 != -1) {
            var10 = var2 << 2;
            var5 = layoutValues[var10];
            var6 = layoutValues[var10 + 1];
            var7 = layoutValues[var10 + 2];
            var8 = layoutValues[var10 + 3];
            FontRenderer.drawRegion(guiImages[0], var5, var6, var7, var8, 0, var4, bottomY, 16 | var3);
        }

    }

    /**
     * Initializes the menu
     * */
    public static final void openMenu() {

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

    private static void layoutMenu() {
        menuItemSize = 2 * layoutValues[47];
        menuItemSize += layoutValues[51];
        menuHalfSize = menuItemSize / 2;
        int var0 = 0;
        int var1 = 0;
        menuPositions[0] = GameConfig.halfWidth;
        menuPositions[1] = GameConfig.halfHeight;

        int var2;
        int var3;
        for(var2 = 1; var2 < 4; ++var2) {
            var3 = var2 << 1;
            menuPositions[var3] = GameConfig.halfWidth + menuItemSize * 3 / 2 + 2;
            menuPositions[var3 + 1] = GameConfig.halfHeight - (2 + menuItemSize * 3 / 2) * (2 - var2);
            menuPositions[var3 + 6] = GameConfig.halfWidth - menuItemSize * 3 / 2 - 2;
            menuPositions[var3 + 6 + 1] = menuPositions[var3 + 1];
        }

        menuSpace = GameConfig.halfHeight - (menuItemSize + 2 << 1);
        byte var5 = FontRenderer.getLineHeight();
        menuMaxWidth = FontRenderer.countLines(GameConfig.iconIds[0], contentWidth) * var5;

        for(var2 = 1; var2 < 7; ++var2) {
            var3 = FontRenderer.countLines(GameConfig.iconIds[var2], contentWidth) * var5;
            if (var3 > menuMaxWidth) {
                menuMaxWidth = var3;
            }
        }

        menuStartX = GameConfig.screenHeight - menuMaxWidth - gap / 2;
        menuCenterY = menuStartX + menuMaxWidth / 2;
        menuFits = menuSpace >= menuMaxWidth;
    }

    private static final void menuAction(boolean var0) {
        if (var0 && GameLoop.getEnergy() > GameConfig.timeLimits[menuSelection]) {
            GameLoop.consumeEnergy(GameConfig.timeLimits[menuSelection]);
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
            SoundPlayer.play(0);
            if (menuSelection >= 1 && menuSelection <= 3) {
                GameLoop.showVariant(menuSelection - 1);
            } else {
                GameLoop.showVariant(-1);
            }
        }

    }

    private static final void handleMenuInput() {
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
            int[] var0 = new int[]{0, 0, menuItemSize, menuItemSize};

            for(int var1 = 0; var1 < 7; ++var1) {
                var0[0] = menuPositions[var1 << 1] - menuHalfSize;
                var0[1] = menuPositions[(var1 << 1) + 1] - menuHalfSize;
                if (MathUtil.isPointInRect(var0, GameCanvas.pointerPosition)) {
                    GameCanvas.clearPointer();
                    menuSelection = var1;
                    GameCanvas.keyState[7] = true;
                    handleMenuInput();
                    return;
                }
            }
        }

    }

    public static final void startPuzzle() {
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

    private static final void updatePuzzle() {
        if (puzzleState == 0) {
            if (puzzleShowing) {

                if (nextStepTime < System.currentTimeMillis()) {
                    if (puzzleIndex == puzzleLength) {
                        puzzleIndex = 0;
                        dialogCurrent = puzzleOrder[puzzleIndex] - 1;
                        puzzleShowing = false;
                        puzzleWait = false;
                        startBlink(350, 1);
                        nextStepTime = System.currentTimeMillis() + 3 * puzzleLength * 800;
                        return;
                    }

                    if (puzzleWait) {
                        if (puzzleIndex == 0) {
                            startBlink(349, 1);
                        }

                        dialogCurrent = MathUtil.randomIndex(9);
                        puzzleOrder[puzzleIndex] = dialogCurrent + 1;
                        ++puzzleIndex;
                        nextStepTime = System.currentTimeMillis() + 800L;
                        puzzleWait = false;
                    } else {
                        nextStepTime = System.currentTimeMillis() + 266L;
                        puzzleWait = true;
                    }

                    return;
                }

            } else {
                // Time is up
                if (nextStepTime < System.currentTimeMillis()) {
                    failPuzzle();
                    return;
                }

                // Check for keypress
                if (puzzleIndex < puzzleLength) {
                    for (int i = 0; i < 9; ++i) {
                        // Check key press states
                        if (GameCanvas.keyState[i + 3]) {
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

                    int var1 = GameCanvas.pointerPosition[0] - dialogCoords[8];
                    int var2 = GameCanvas.pointerPosition[1] - dialogCoords[9];
                    int var3 = var1 / puzzleCell;
                    int var4 = var2 / puzzleCell;
                    if (var3 >= 0 && var3 < 3 && var4 >= 0 && var4 < 3) {
                        int var5 = var4 * 3 + var3;
                        if (var5 == dialogCurrent) {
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

                puzzleState = 2;
                puzzleActive = false;
            }
        }
    }

    private static final void failPuzzle() {
        nextStepTime = System.currentTimeMillis();
        puzzleState = 1;
        startBlink(351, 1);
    }

    public static final int getPuzzleState() {
        return puzzleState;
    }

    public static final void setPuzzleState(int var0) {
        puzzleState = var0;
    }

    public static final void openDialog(int var0) {
        dialogId = var0;
        dialogHeight = FontRenderer.getLineHeight() * FontRenderer.countLines(dialogId, contentWidth) + 2 + layoutValues[103] + 2 * layoutValues[119];
        dialogTopY = GameConfig.halfHeight - dialogHeight / 2;
        dialogBottomEdge = dialogTopY + dialogHeight;
        setBarSize(dialogHeight, dialogTopY);
        dialogTop = dialogTopY + dialogHeight - layoutValues[119];
        dialogBottomY = dialogTop - layoutValues[103];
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

    public static final int getMenuX() {
        return menuX;
    }

    public static final int getDialogChoice() {
        return dialogChoice;
    }
}
