/*
 * Loads one scene's tile grid, per-tile collision flags and object list from a binary resource. It
 * moves sprites against those flags: flag 0 blocks, 1 with -1 above stops downward motion, and 2
 * to 5 are slopes. It steers a camera clamped to the map edges and draws the visible tiles, then a
 * flash, a fade and the visible sprites. cameraX and cameraY are static and shared by tile
 * drawing, sprite culling and following. The constructor stores itself as the static instance.
 * setCameraPosition moves an axis only after configureScroll has set its lock flag.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap implements MapResources {

    public TileMap(int sceneIndex)
    {
        // Registering here makes getInstance return this loaded map rather than building an empty
        // one.
        instance = this;
        resetCamera();
        active = true;
        loadScene(mapNames[sceneIndex]);
        tileImages = GameMain.loadImages("/" + pakFiles[sceneIndex]);
        Button.initScene(sceneIndex, ResourceTables.spriteNames.length);
    }

    public final void resetCamera()
    {
        cameraX = 0;
        cameraY = 0;
    }

    public void loadScene(String sceneName)
    {
        try
        {
            // The stream is read strictly in file order: header, then mapRows×mapCols tile shorts
            // row by row, then the same count of flag bytes, then the object records. For a 2×3
            // map that is 6 shorts followed by 6 bytes.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(sceneName).append(".bin").toString()));
            mapHeight = in.readShort();
            mapWidth = in.readShort();
            tileHeight = in.readByte();
            tileWidth = in.readByte();
            mapRows = in.readShort();
            mapCols = in.readShort();
            // Both grids are indexed [row][col] and sized from the header, so every later lookup
            // must keep row below mapRows and col below mapCols.
            tiles = new int[mapRows][mapCols];
            tileFlags = new byte[mapRows][mapCols];
            for(int i = 0; i < mapRows; i++)
            {
                for(int col = 0; col < mapCols; col++)
                    tiles[i][col] = in.readShort();

            }

            for(int j = 0; j < mapRows; j++)
            {
                for(int col = 0; col < mapCols; col++)
                    tileFlags[j][col] = in.readByte();

            }

            short objectCount = in.readShort();
            if(sceneObjects != null)
                sceneObjects = new FrameInfo[0];
            sceneObjects = new FrameInfo[objectCount];
            for(int k = 0; k < objectCount; k++)
            {
                String name = in.readUTF();
                byte group = in.readByte();
                byte layer = in.readByte();
                short x = in.readShort();
                short y = in.readShort();
                short width = in.readShort();
                short height = in.readShort();
                short originX = in.readShort();
                short originY = in.readShort();
                byte mirror = in.readByte();
                byte rotation = in.readByte();
                byte priority = in.readByte();
                sceneObjects[k] = new FrameInfo(name, group, layer, x, y, width, height, originX, originY, mirror, rotation, priority);
            }

            in.close();
        }
        catch(Exception e)
        {
            // Any read error ends loading at that point: fields already read keep their new
            // values, and the rest keep what they held before.
            e.printStackTrace();
            GameMain.showMessage("\u52A0\u8F7D\u5F02\u5E38");
        }
    }

    public void resolveMovement(Button sprite)
    {
        // A sweep that finds no obstacle has already moved the sprite by the full speed and
        // returns false. When blocked it trims the speed to the last free offset and returns true,
        // and only then is the move made here.
        if(sprite.speedX != 0 && sweepHorizontal(sprite))
            sprite.move(sprite.speedX, 0);
        if(sprite.speedY != 0 && sweepVertical(sprite))
            sprite.move(0, sprite.speedY);
        // A slope placement has already set the sprite's y, so vertical speed is dropped to keep
        // gravity from pulling it through the slope.
        if(snapToSlope(sprite) != 0)
            sprite.speedY = 0;
    }

    // Places the sprite on a slope tile (flags 2 to 5); returns 0 when the tile is no slope
    private final int snapToSlope(Button sprite)
    {
        // The sprite's x and y act as its foot point. Border rows and columns are never read,
        // which keeps the col - 1 and col + 1 neighbour lookups below in range.
        int col = sprite.x / tileWidth;
        int row = sprite.y / tileHeight;
        byte flag = 0;
        if(row < mapRows - 1 && row > 0 && col < mapCols - 1 && col > 0)
            flag = tileFlags[row][col];
        if(flag < 2)
            return 0;
        // Shifts bind looser than subtraction, so edge - sprite.x >> 1 is (edge - x) / 2, giving a
        // half-height slope for flags 2 and 3. For example, with tileHeight 16, row 3, col 2,
        // tileWidth 16 and x 40 in case 2 facing 1 beside another flag-2 tile: bottom 64, edge 48,
        // y = 64 - 4 = 60.
        int bottom = (row + 1) * tileHeight;
        switch(flag)
        {
        default:
            break;

        // The value returned tells the slope type: 4 for flag 2, 3 for flag 3, 1 for flag 4 and 2
        // for flag 5. Facing picks which tile edge the height is measured from.
        case 2:
            if(sprite.facing == 1)
            {
                int edge = (col + 1) * tileWidth;
                if((tileFlags[row][col - 1] == 2))
                    sprite.setPosition(sprite.x, bottom - (edge - sprite.x >> 1));
                else
                    sprite.setPosition(sprite.x, (bottom - (tileHeight + edge - sprite.x >> 1)) - 3);
                return 4;
            } else
            {
                int edge = col * tileWidth;
                if((tileFlags[row][col + 1] == 2))
                    sprite.setPosition(sprite.x, bottom - tileHeight + (sprite.x - edge >> 1));
                else
                    sprite.setPosition(sprite.x, bottom - tileHeight / 2 + (sprite.x - edge >> 1));
                return 4;
            }

        case 3:
            if(sprite.facing == 0)
            {
                int edge = col * tileWidth;
                if((tileFlags[row][col + 1] == 3))
                    sprite.setPosition(sprite.x, bottom - (sprite.x - edge >> 1));
                else
                    sprite.setPosition(sprite.x, (bottom - (tileHeight + sprite.x - edge >> 1)) + 4);
                return 3;
            } else
            {
                int edge = (col + 1) * tileWidth;
                if((tileFlags[row][col - 1] == 3))
                    sprite.setPosition(sprite.x, bottom - tileHeight + (edge - sprite.x >> 1));
                else
                    sprite.setPosition(sprite.x, bottom - tileHeight / 2 + (edge - sprite.x >> 1));
                return 3;
            }

        // Flags 4 and 5 rise one pixel per pixel. With facing 0, tileWidth 16, col 2 and x 37,
        // edge is 32 and y becomes bottom - 5.
        case 4:
            if(sprite.facing == 0)
            {
                int edge = col * tileWidth;
                sprite.setPosition(sprite.x, bottom - (sprite.x - edge));
                return 1;
            } else
            {
                int edge = (col + 1) * tileWidth;
                sprite.setPosition(sprite.x, bottom - tileHeight + (edge - sprite.x));
                return 1;
            }

        case 5:
            if(sprite.facing == 1)
            {
                int edge = (col + 1) * tileWidth;
                sprite.setPosition(sprite.x, bottom - (edge - sprite.x));
                return 2;
            } else
            {
                int edge = col * tileWidth;
                sprite.setPosition(sprite.x, bottom - tileHeight + (sprite.x - edge));
                return 2;
            }
        }
        return 0;
    }

    public boolean sweepVertical(Button sprite)
    {
        // Offsets 0 to speedY are tried one by one. With speedY 5 and the first block at offset 3,
        // speedY becomes 2; a block at offset 0 gives -1.
        if(sprite.speedY > 0)
        {
            int i = 0;
            do
            {
                if(i > sprite.speedY)
                    break;
                if(isBlockedY(sprite, i))
                {
                    sprite.speedY = i - 1;
                    return true;
                }
                i++;
            } while(true);
        } else
        {
            // A speed of 0 or less comes here, and offsets run from 0 down to speedY; a block at j
            // leaves speedY at j + 1.
            int j = 0;
            do
            {
                if(j < sprite.speedY)
                    break;
                if(isBlockedY(sprite, j))
                {
                    sprite.speedY = j + 1;
                    return true;
                }
                j--;
            } while(true);
        }
        sprite.move(0, sprite.speedY);
        return false;
    }

    public boolean sweepHorizontal(Button sprite)
    {
        // Mirrors sweepVertical on the x axis: the speed is trimmed to one short of the first
        // blocked offset, or the whole move is made here.
        if(sprite.speedX > 0)
        {
            int i = 0;
            do
            {
                if(i > sprite.speedX)
                    break;
                if(isBlockedX(sprite, i))
                {
                    sprite.speedX = i - 1;
                    return true;
                }
                i++;
            } while(true);
        } else
        {
            int j = 0;
            do
            {
                if(j < sprite.speedX)
                    break;
                if(isBlockedX(sprite, j))
                {
                    sprite.speedX = j + 1;
                    return true;
                }
                j--;
            } while(true);
        }
        sprite.move(sprite.speedX, 0);
        return false;
    }

    public boolean isBlockedX(Button sprite, int i)
    {
        // left and right are the same, so one pixel column at x + i is tested, from the sprite's
        // top (y - height) down to its foot y.
        int right = (i + sprite.x) + 0;
        int left = (i + sprite.x) - 0;
        int py = sprite.y - sprite.height;
        do
        {
            if(py > sprite.y)
                break;
            // Leaving the map in any direction ends the scan with no block, so a sprite is not
            // stopped at the map's outer edge.
            if(py / tileHeight > mapRows - 1 || right / tileWidth > mapCols - 1 || py / tileHeight < 0 || left / tileWidth < 0)
                break;
            for(int px = left; px <= right; px++)
            {
                int flag = tileFlags[py / tileHeight][px / tileWidth];
                if((flag == 0))
                    return true;
            }

            py++;
        } while(true);
        return false;
    }

    public boolean isBlockedY(Button sprite, int i)
    {
        // bottom and top are the foot and head rows after moving i pixels.
        int bottom = i + sprite.y;
        int top = i + sprite.y - sprite.height;
        if(sprite != null && sprite.onPlatform)
        {
            int offset = sprite.platform.getBoundsValue(2);
            // The two tests together hold only when bottom equals the platform's top line,
            // platform.y minus its bounds value. The sprite is then carried by the platform's
            // speeds, with the sideways part skipped if a wall is in the way.
            if(bottom >= sprite.platform.y - offset && bottom - 1 < sprite.platform.y - offset)
            {
                sprite.move(0, sprite.platform.speedY);
                if(!isBlockedX(sprite, sprite.platform.speedX))
                    sprite.move(sprite.platform.speedX, 0);
                return true;
            }
        }
        for(int px = sprite.x - 0; px <= sprite.x + 0;)
        {
            if(i > 0)
            {
                if(bottom / tileHeight > mapRows - 1 || px / tileWidth > mapCols - 1 || top / tileHeight < 0 || px / tileWidth < 0)
                    break;
                // Moving down, solid flag 0 at foot or head blocks. So does a flag-1 tile under
                // the foot whose pixel just above lies in a flag -1 tile, for example foot 48 in
                // row 3 and pixel 47 in row 2 with tileHeight 16. That landing is skipped only
                // when passThroughEnabled is set and the sprite's action is 3.
                if(tileFlags[bottom / tileHeight][px / tileWidth] == 0 || tileFlags[top / tileHeight][px / tileWidth] == 0 || tileFlags[(top + sprite.height) / tileHeight][px / tileWidth] == 1 && tileFlags[(top - 1 + sprite.height) / tileHeight][px / tileWidth] == -1 && (!GameState.passThroughEnabled || sprite.action != 3))
                    return true;
            } else
            {
                // Moving up or standing still, only solid flag-0 tiles at foot or head count, so
                // flag-1 tiles are passed from below.
                if(bottom / tileHeight > mapRows - 1 || px / tileWidth > mapCols - 1 || top / tileHeight < 0 || px / tileWidth < 0)
                    break;
                int bottomFlag = tileFlags[bottom / tileHeight][px / tileWidth];
                int topFlag = tileFlags[top / tileHeight][px / tileWidth];
                if((bottomFlag == 0) || (topFlag == 0))
                    return true;
            }
            px++;
        }

        return false;
    }

    public final void configureScroll(int x, int y, int speedX, int speedY, int i, int j)
    {
        // Both lock flags start false, so until this runs setCameraPosition leaves the camera
        // where it is.
        targetX = x;
        targetY = y;
        scrollSpeedX = speedX;
        scrollSpeedY = speedY;
        lockX = true;
        lockY = true;
    }

    public final void startShake(boolean horizontal, boolean vertical, byte count, byte duration)
    {
        shakeHorizontal = horizontal;
        shakeVertical = vertical;
        shakeCount = count;
        // The count is also kept as the amplitude that updateShake refills from.
        shakeAmplitude = count;
        shakeDuration = duration;
    }

    public final void updateShake()
    {
        // With count 3 and duration 4, successive calls give offsets +2, -1, 0 and -3. The fifth
        // call finds the duration spent and clears everything. The sign flips on even remaining
        // durations, and the count refills to the amplitude after reaching 0.
        if((shakeVertical || shakeHorizontal) && shakeDuration-- > 0)
        {
            if(shakeCount-- <= 0)
                shakeCount = shakeAmplitude;
            shakeOffset = shakeCount;
            if(shakeDuration % 2 == 0)
                shakeOffset *= -1;
        } else
        {
            shakeVertical = false;
            shakeHorizontal = false;
            shakeDuration = 0;
            shakeCount = 0;
            shakeAmplitude = 0;
            shakeOffset = 0;
        }
    }

    public final void applyShake(Graphics g)
    {
        // Vertical shake wins when both directions are set; the translation is left on g for
        // whatever is drawn next.
        if(shakeVertical)
            g.translate(0, shakeOffset);
        else
        if(shakeHorizontal)
            g.translate(shakeOffset, 0);
    }

    public final void followTarget(int x, int y, int percentX, int percentY)
    {
        smoothFollow(x, y, percentX, percentY, 1, 1);
    }

    // Moves the camera a percentage of the way towards centring on (x, y), at least the minimum step
    public final void smoothFollow(int x, int y, int percentX, int percentY, int minStepX, int minStepY)
    {
        int desiredX = x - (viewWidth >> 1);
        int desiredY = y - (viewHeight >> 1);
        int stepX = 0;
        if(desiredX != cameraX)
        {
            // Integer division truncates toward zero. With cameraX 0, desiredX 50 and percent 10
            // the step is 5, but desiredX 3 gives 0, which the minimum step raises to 1.
            stepX = ((desiredX - cameraX) * percentX) / 100;
            if(Math.abs(stepX) < minStepX)
                if(desiredX < cameraX)
                    stepX = -minStepX;
                else
                    stepX = minStepX;
        }
        int stepY = 0;
        if(desiredY != cameraY)
        {
            stepY = ((desiredY - cameraY) * percentY) / 100;
            if(Math.abs(stepY) < minStepY)
                if(desiredY < cameraY)
                    stepY = -minStepY;
                else
                    stepY = minStepY;
        }
        setCameraPosition(cameraX + stepX, cameraY + stepY);
    }

    /**
     * Centres the camera at once on a place, a scene object's position.
     */
    public final void focusOn(int place)
    {
        // At 100 percent the step equals the whole distance, and setCameraPosition then clamps the
        // result.
        followTarget(sceneObjects[place].offsetX, sceneObjects[place].offsetY, 100, 100);
    }

    public final void followPoint(int y, int percent)
    {
        followY(y, percent, 1);
    }

    public final void followY(int y, int percent, int minStep)
    {
        // Only the vertical axis is followed; cameraX is passed back unchanged.
        int desiredY = y - (viewHeight >> 1);
        int stepY = 0;
        if(desiredY != cameraY)
        {
            stepY = ((desiredY - cameraY) * percent) / 100;
            if(Math.abs(stepY) < minStep)
                if(desiredY < cameraY)
                    stepY = -minStep;
                else
                    stepY = minStep;
        }
        setCameraPosition(cameraX, cameraY + stepY);
    }

    public final void setCameraPosition(int x, int y)
    {
        if(lockX)
        {
            cameraX = x;
            cameraX = cameraX > 0 ? cameraX : 0;
            // x is clamped to 0 to mapCols*tileWidth - viewWidth, lower bound first. With 20
            // columns of 16 and viewWidth 240, x 500 becomes 80; a map narrower than the view ends
            // with a negative x.
            cameraX = cameraX + viewWidth > mapCols * tileWidth ? (mapCols * tileWidth) - viewWidth : cameraX;
        }
        if(lockY)
        {
            cameraY = y;
            // Unlike x, y uses the header's mapHeight and applies the lower bound last, so a map
            // shorter than the view settles at 0.
            cameraY = cameraY + viewHeight > mapHeight ? mapHeight - viewHeight : cameraY;
            cameraY = cameraY > 0 ? cameraY : 0;
        }
    }

    public final void drawTiles(Graphics g)
    {
        if(active)
        {
            if(cameraY < 0)
                firstRow = 0;
            else
                firstRow = cameraY / tileHeight;
            if(cameraX < 0)
                firstCol = 0;
            else
                firstCol = cameraX / tileWidth;
            // One extra row and column cover tiles cut by the view edge.
            visibleRows = MainCanvas.screenHeight / tileHeight + 1;
            visibleCols = MainCanvas.screenWidth / tileWidth + 1;
            // The loops below include their end value, so this makes the last drawn index length -
            // 1. With 10 rows, firstRow 6 and 5 visible rows, the count drops to 3 and rows 6 to 9
            // are drawn.
            if(firstRow + visibleRows >= tiles.length)
                visibleRows = (tiles.length - 1) - firstRow;
            if(firstCol + visibleCols >= tiles[0].length)
                visibleCols = (tiles[0].length - 1) - firstCol;
            int row = firstRow;
            do
            {
                if(row > firstRow + visibleRows)
                    break;
                for(int col = firstCol; col <= firstCol + visibleCols; col++)
                    try
                    {
                        // Negative tile values are empty cells; the low 8 bits of the rest index
                        // tileImages.
                        if(tiles[row][col] >= 0)
                        {
                            tileIndex = tiles[row][col] & 0xff;
                            int x = (col * tileWidth) - cameraX;
                            int y = (row * tileHeight) - cameraY;
                            // bits 8 and 9 of the tile value select the drawRegion transform
                            if(tiles[row][col] < 255)
                                tileTransform = 0;
                            else
                            {
                                // The values match MIDP Sprite transforms: 1 is
                                // TRANS_MIRROR_ROT180, 2 TRANS_MIRROR and 3 TRANS_ROT180. Both
                                // bits together mean rotation by 180.
                                if((tiles[row][col] & 0x300) == 0x300)
                                    tileTransform = 3;
                                else
                                if(GameMain.hasFlag(tiles[row][col], 256))
                                    tileTransform = 1;
                                else
                                if(GameMain.hasFlag(tiles[row][col], 512))
                                    tileTransform = 2;
                                else
                                    tileTransform = 0;
                                switch(tileTransform)
                                {
                                default:
                                    break;

                                case 0:
                                    tileTransform = 0;
                                    break;

                                case 1:
                                    tileTransform = 1;
                                    break;

                                case 2:
                                    tileTransform = 2;
                                    break;

                                case 3:
                                    tileTransform = 3;
                                    break;
                                }
                            }
                            if(tileTransform == 0)
                            {
                                g.drawImage(tileImages[tileIndex], x, y, Graphics.TOP | Graphics.LEFT);
                            } else
                            {
                                // Only the top-left tileWidth×tileHeight region of the tile image
                                // is drawn; an exception for one tile skips just that tile.
                                g.drawRegion(tileImages[tileIndex], 0, 0, tileWidth, tileHeight, tileTransform, x, y, 0);
                            }
                        }
                    }
                    catch(Exception e) { }

                row++;
            } while(true);
        }
        renderHook(g);
    }

    public final void resetSpriteBuckets()
    {
        // Five buckets, one per layer; addSprite indexes them by sprite.layer, so layers must lie
        // in 0 to 4.
        spriteBuckets = new Button[5][0];
    }

    // Bubble-sorts each bucket by y so lower sprites are drawn last
    public final void sortSpriteBuckets()
    {
        for(int i = 0; i < spriteBuckets.length; i++)
        {
            Button bucket[] = spriteBuckets[i];
            for(int l = bucket.length - 1; l > -1; l--)
            {
                for(int k = 0; k < l; k++)
                    if(bucket[k].y > bucket[k + 1].y)
                    {
                        Button tmp = bucket[k];
                        bucket[k] = bucket[k + 1];
                        bucket[k + 1] = tmp;
                    }

            }

        }

    }

    public final void drawSprites(Graphics g)
    {
        // Buckets are rebuilt every frame from SpriteLayers.layers, so a sprite drawn last frame
        // is dropped once it leaves the visible area.
        resetSpriteBuckets();
        for(int i = 0; i < SpriteLayers.layers.length; i++)
        {
            Button layer[] = SpriteLayers.layers[i];
            for(int k = 0; k < layer.length; k++)
            {
                Button sprite = layer[k];
                if(isVisible(sprite))
                    addSprite(sprite);
            }

        }

        sortSpriteBuckets();
        renderSprites(g);
    }

    public boolean isVisible(Button sprite)
    {
        // A 100-pixel margin on every side keeps sprites just off screen in the draw list; the
        // bounds are exclusive.
        if(sprite.x > cameraX - 100 && sprite.x < cameraX + viewWidth + 100 && sprite.y > cameraY - 100 && sprite.y < cameraY + viewHeight + 100)
            return true;
        else
            return false;
    }

    public final void renderSprites(Graphics g)
    {
        for(int i = 0; i < spriteBuckets.length; i++)
        {
            Button bucket[] = spriteBuckets[i];
            for(int l = 0; l < bucket.length; l++)
                bucket[l].paint(g);

        }

    }

    public final void addSprite(Button sprite)
    {
        // The sprite is inserted before the first entry whose layer is lower than its own, else at
        // the end. The array returned by resizeArray then gets the sprite stored at that index.
        int index = spriteBuckets[sprite.layer].length;
        for(int i = 0; i < spriteBuckets[sprite.layer].length; i++)
        {
            if(sprite.layer > spriteBuckets[sprite.layer][i].layer)
            {
                index = i;
                break;
            }
        }
        spriteBuckets[sprite.layer] = Button.resizeArray(spriteBuckets[sprite.layer], index, 1);
        spriteBuckets[sprite.layer][index] = sprite;
    }

    public static final void renderHook(Graphics g)
    {
    }

    public void drawFade(Graphics g)
    {
        if(fadeEnabled)
        {
            // Each call moves the alpha by 0x11, so fading from alpha 0x00 to 0xFF takes 15 calls.
            if(fadeColor != fadeTarget)
            {
                // steps the alpha byte of the fade colour
                switch(fadeDirection)
                {
                case 1:
                case 3:
                    fadeColor += 0x11000000;
                    break;

                case 2:
                case 4:
                    fadeColor -= 0x11000000;
                    break;

                default:
                    break;
                }
                GameMain.fillRect(g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, fadeColor);
            } else
            {
                // setColor takes only the low 24 bits, so once the target is reached the screen is
                // filled opaquely with that colour.
                g.setColor(fadeTarget);
                g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            }
        }
    }

    public static TileMap getInstance()
    {
        // The no-argument constructor loads nothing, so a map built here has no tiles until a
        // scene is loaded.
        if(instance == null)
            instance = new TileMap();
        return instance;
    }

    public TileMap()
    {
    }

    public final void startFlash(int frames)
    {
        flashFrames = frames;
        // Clearing active stops drawTiles from drawing tiles until updateFlash finishes the flash.
        active = false;
    }

    public final void updateFlash()
    {
        if(flashFrames > 0)
        {
            // The colour alternates between opaque black and white on even and odd frame counts.
            if(GameMain.frameCount % 2 == 0)
                flashColor = 0xff000000;
            else
                flashColor = 0xffffffff;
            // When the count reaches 0, a later call turns tile drawing back on.
            flashFrames--;
        } else
        if(!active)
            active = true;
    }

    public final void drawFlash(Graphics g)
    {
        if(flashFrames > 0)
            GameMain.fillRect(g, MainCanvas.viewX, MainCanvas.viewY, MainCanvas.viewWidth, MainCanvas.viewHeight, flashColor);
    }

    public void drawSkipHint(Graphics g)
    {
        if(skipHintVisible)
        {
            g.setColor(0);
            // The whole screen is blanked to black before the overlay text and the bottom-centred
            // hint are drawn over it.
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            overlay.paintAligned(g, 20, MainCanvas.screenHeight >> 2, MainCanvas.screenWidth - 40, MainCanvas.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            GameMain.drawTextInBox(g, "\u63090\u952E\u8DF3\u8FC7", -1, 0xff000000, MainCanvas.viewX, MainCanvas.viewY, MainCanvas.viewWidth, MainCanvas.viewHeight - 30, 0, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public final void render(Graphics g)
    {
        if(GameState.tilesVisible)
        {
            // Tiles go first, then flash and fade overlays, then sprites, so sprites appear over
            // the fade colour.
            drawTiles(g);

        }
        drawFlash(g);
        drawFade(g);
        drawSprites(g);
    }

    public int mapWidth;
    public int mapHeight;
    public int tileWidth;
    public int tileHeight;
    public int mapCols;
    public int mapRows;
    public int tiles[][];
    public byte tileFlags[][];
    public Image tileImages[];
    public FrameInfo sceneObjects[];
    public static boolean loaded = false;
    public int scrollSpeedX;
    public int scrollSpeedY;
    public int targetX;
    public int targetY;
    public boolean shakeHorizontal;
    public boolean shakeVertical;
    public byte shakeCount;
    public byte shakeAmplitude;
    public byte shakeOffset;
    public byte shakeDuration;
    public boolean lockX;
    public boolean lockY;
    /**
     * Static and shared with every map. The loading constructor resets it to 0 through
     * resetCamera.
     */
    public static int cameraX = MainCanvas.viewX;
    public static int cameraY = MainCanvas.viewY;
    public static final int viewWidth = MainCanvas.viewWidth;
    public static final int viewHeight = MainCanvas.viewHeight;
    /**
     * Gates tile drawing in drawTiles; startFlash and updateFlash switch it.
     */
    public boolean active;
    private int tileIndex;
    private int tileTransform = 0;
    private int firstRow;
    private int firstCol;
    private int visibleRows;
    private int visibleCols;
    /**
     * Rebuilt each frame by drawSprites: one array per layer, sorted by y before painting.
     */
    public Button spriteBuckets[][];
    public static  boolean fadeEnabled;
    public static byte fadeDirection;
    public static  int fadeColor;
    public static int fadeStart;
    public static int fadeTarget;
    private int flashColor;
    private int flashFrames;
    private static TileMap instance;
    public static ScrollingText overlay;
    public static boolean skipHintVisible;

}
