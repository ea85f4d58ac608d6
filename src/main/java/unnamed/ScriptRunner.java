/*
 * Loads a numbered command script from a resource and plays it back one step per call, driving
 * actors, the view, fades, dialog, scrolling text and letterbox bars through GameState, TileMap
 * and DialogScene. loadScript appends parsed commands to pendingCommands. Each processCommands
 * call moves at most one command from the head of pendingCommands into activeCommands, then
 * advances every active command and removes each one that reports it has finished. Most types
 * start only when activeCommands is empty, so they run strictly one after another; type 24, and
 * type 8 with a nonzero fourth argument, start without waiting. isIdle reports when both queues
 * are empty, and updateBars and drawBars animate and paint the bar state that type 21 sets.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ScriptRunner
{

    /**
     * Counts processCommands calls for a type 3 command and goes back to 0 when that command ends,
     * so only one type 3 should be active at a time.
     */
    private int frameCounter;
    /**
     * Static, so every ScriptRunner shares it; type 21 sets it and updateBars reads it.
     */
    private static boolean barsShown = false;
    /**
     * Current bar height in pixels, kept between 0 and 30 by updateBars and shared by every
     * instance.
     */
    private static int barHeight = 0;
    /**
     * Static call counter for type 9 waits, reset to 0 each time a wait finishes.
     */
    private static int waitCounter = 0;
    // Commands read from the script, waiting to be started in order
    private Vector pendingCommands = new Vector();
    // Commands currently running; each is removed once it reports completion
    private Vector activeCommands = new Vector();

    public ScriptRunner()
    {
    }

    /**
     * Reads the resource "/script" + id + ".dat"; for id 3 that is "/script3.dat". The file holds
     * a short command count, then for each command a type byte, an argument count byte and that
     * many UTF strings. Commands are appended without clearing the queue, so anything still
     * pending runs first. Any exception is only printed: commands parsed before it stay queued,
     * and the stream is not closed on that path.
     */
    public void loadScript(int scriptId)
    {
        try
        {
            InputStream inputStream = GameMain.instance.getClass().getResourceAsStream((new StringBuffer()).append("/script").append(scriptId).append(".dat").toString());
            DataInputStream dataStream = new DataInputStream(inputStream);
            // A zero or negative count skips the loop and queues nothing.
            short commandCount = dataStream.readShort();
            for(int n = 0; n < commandCount; n++)
            {
                // Each command: type byte, argument count byte, then the arguments as UTF strings
                byte type = dataStream.readByte();
                byte argCount = dataStream.readByte();
                // Slot 0 holds the type as decimal text, for example "8", which processCommands
                // parses back; the arguments fill slots 1 to argCount.
                String command[] = new String[argCount + 1];
                command[0] = (new StringBuffer()).append(type).append("").toString();
                for(int arg = 1; arg < command.length; arg++)
                {
                    command[arg] = dataStream.readUTF();
                }
                pendingCommands.addElement(command);
            }
            inputStream.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Called once per frame. While barsShown is set the bars grow by 3 up to 30 pixels (10
     * frames from zero), otherwise they shrink by 3 down to 0.
     */
    public final void updateBars()
    {
        if(barsShown)
        {
            barHeight += 3;
            barHeight = barHeight < 30 ? barHeight : 30;
        } else
        if(barHeight > 0)
        {
            barHeight -= 3;
            barHeight = barHeight < 0 ? 0 : barHeight;
        }
    }

    /**
     * Draws black bars of barHeight pixels at the top and bottom of the screen; with barHeight 0
     * both rectangles have zero height.
     */
    public final void drawBars(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, barHeight);
        g.fillRect(0, MainCanvas.screenHeight - barHeight, MainCanvas.screenWidth, barHeight);
    }

    /**
     * Runs in two phases per call: first it may start the head pending command, then it steps
     * every active command.
     */
    public void processCommands()
    {
        if(!pendingCommands.isEmpty())
        {
            String command[] = (String[])pendingCommands.elementAt(0);
            // Types with no case here, including any negative type byte, are never moved, so they
            // stay at the head of pendingCommands and no later command starts.
            switch(Integer.parseInt(command[0]))
            {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 18:
            case 21:
            case 22:
            case 23:
            case 25:
            case 26:
            case 27:
            case 28:
                // Starting only when nothing is active makes these commands run in sequence: the
                // next one waits until the previous one has been removed in the second phase.
                if(activeCommands.isEmpty())
                {
                    activeCommands.addElement(pendingCommands.elementAt(0));
                    pendingCommands.removeElementAt(0);
                }
                break;

            // Argument 4 picks the mode: zero waits for the active list to empty like the plain
            // types, while any other value starts at once so several state changes can run
            // alongside whatever is active. The command needs at least four arguments, or reading
            // command[4] throws.
            case 8:
                if(Short.parseShort(command[4]) == 0)
                {
                    if(activeCommands.isEmpty())
                    {
                        activeCommands.addElement(pendingCommands.elementAt(0));
                        pendingCommands.removeElementAt(0);
                    }
                } else
                {
                    activeCommands.addElement(pendingCommands.elementAt(0));
                    pendingCommands.removeElementAt(0);
                }
                break;

            case 14:
                if(activeCommands.isEmpty())
                {
                    // Types 14 and 16 switch fading on, while 15 and 17 leave fadeEnabled as it is
                    // and switch it off when they finish. Each sets start, current and target
                    // values for TileMap. This class never changes fadeColor after this setup, so
                    // the command finishes only if fadeColor is moved to fadeTarget outside this
                    // class.
                    TileMap.fadeEnabled = true;
                    TileMap.fadeDirection = 1;
                    TileMap.fadeStart = 0;
                    TileMap.fadeColor = 0;
                    TileMap.fadeTarget = 0xff000000;
                    activeCommands.addElement(pendingCommands.elementAt(0));
                    pendingCommands.removeElementAt(0);
                }
                break;

            case 15:
                if(activeCommands.isEmpty())
                {
                    TileMap.fadeDirection = 2;
                    TileMap.fadeStart = 0xff000000;
                    TileMap.fadeColor = 0xff000000;
                    TileMap.fadeTarget = 0;
                    activeCommands.addElement(pendingCommands.elementAt(0));
                    pendingCommands.removeElementAt(0);
                }
                break;

            case 16:
                if(activeCommands.isEmpty())
                {
                    TileMap.fadeDirection = 3;
                    TileMap.fadeEnabled = true;
                    TileMap.fadeStart = 0xffffff;
                    TileMap.fadeColor = 0xffffff;
                    TileMap.fadeTarget = 0xffffffff;
                    activeCommands.addElement(pendingCommands.elementAt(0));
                    pendingCommands.removeElementAt(0);
                }
                break;

            case 17:
                if(activeCommands.isEmpty())
                {
                    TileMap.fadeDirection = 4;
                    TileMap.fadeStart = 0xffffffff;
                    TileMap.fadeColor = 0xffffffff;
                    TileMap.fadeTarget = 0xffffff;
                    activeCommands.addElement(pendingCommands.elementAt(0));
                    pendingCommands.removeElementAt(0);
                }
                break;

            case 19:
                if(activeCommands.isEmpty())
                {
                    // Builds a text overlay of width screenWidth - 40 and height screenHeight / 2
                    // and wraps argument 1 into it. Clearing skipPressed here stops an earlier key
                    // press from ending the text as soon as it starts.
                    TileMap.overlay = new ScrollingText(2, MainCanvas.screenWidth - 40, MainCanvas.screenHeight >> 1, 0xffffffff, 0xffff0000, 0, 0);
                    TileMap.overlay.wrapText(command[1]);
                    TileMap.skipHintVisible = true;
                    GameState.skipPressed = false;
                    activeCommands.addElement(pendingCommands.elementAt(0));
                    pendingCommands.removeElementAt(0);
                }
                break;

            case 24:
                // Moves straight to the active list whether or not other commands are running.
                activeCommands.addElement(pendingCommands.elementAt(0));
                pendingCommands.removeElementAt(0);
                break;

            default:
                break;
            }
        }
        // Each command returns true from its GameState or TileMap call when it is done, or is
        // removed at once after a single action.
        if(!activeCommands.isEmpty())
        {
            // Removing at index i shifts the next command into slot i, which this loop then passes
            // over until the following call.
            for(int i = 0; i < activeCommands.size(); i++)
            {
                String command[] = (String[])activeCommands.elementAt(i);
                switch(Integer.parseInt(command[0]))
                {
                case 1:
                {
                    // Argument order is x, actor id, y, then the two speeds; moveActor returning
                    // true ends the command.
                    short x = Short.parseShort(command[1]);
                    short actorId = Short.parseShort(command[2]);
                    short y = Short.parseShort(command[3]);
                    short speedX = Short.parseShort(command[4]);
                    short speedY = Short.parseShort(command[5]);
                    if(GameState.getInstance().moveActor(actorId, x, y, speedX, speedY))
                    {
                        activeCommands.removeElementAt(i);
                    }
                    break;
                }

                case 2:
                {
                    int actorId = Integer.parseInt(command[1]);
                    if(GameState.getInstance().playActorAnimation(actorId))
                    {
                        activeCommands.removeElementAt(i);
                    }
                    break;
                }

                case 3:
                {
                    // GameState's tracked object is cleared before this command positions the view
                    // itself.
                    if(GameState.getInstance().trackedObject != null)
                    {
                        GameState.getInstance().trackedObject = null;
                    }
                    int x = Integer.parseInt(command[1]);
                    int y = Integer.parseInt(command[2]);
                    // Starting from 0, calls 1 to 10 each call followTarget; call 11 takes the
                    // counter to 11, resets it and removes the command without moving, so the pan
                    // takes 10 steps.
                    if(++frameCounter > 10)
                    {
                        frameCounter = 0;
                        activeCommands.removeElementAt(i);
                        break;
                    }
                    TileMap.getInstance().followTarget(x, y, 25, 25);
                    break;
                }

                case 4:
                {
                    if(GameState.getInstance().trackedObject != null)
                    {
                        GameState.getInstance().trackedObject = null;
                    }
                    int actorId = Integer.parseInt(command[1]);
                    if(GameState.getInstance().focusActor(actorId))
                    {
                        activeCommands.removeElementAt(i);
                    }
                    break;
                }

                case 5:
                {
                    int actorId = Integer.parseInt(command[1]);
                    if(GameState.getInstance().hideActor(actorId))
                    {
                        activeCommands.removeElementAt(i);
                    }
                    break;
                }

                case 6:
                {
                    if(GameState.getInstance().trackedObject != null)
                    {
                        GameState.getInstance().trackedObject = null;
                    }
                    int x = Integer.parseInt(command[1]);
                    int y = Integer.parseInt(command[2]);
                    // Unlike type 3, this makes one followTarget call with 100, 100 and finishes
                    // in the same call.
                    TileMap.getInstance().followTarget(x, y, 100, 100);
                    activeCommands.removeElementAt(i);
                    break;
                }

                case 7:
                {
                    // Builds a single five-slot dialog entry from arguments 1 to 4; slot 4 stays
                    // null. The command is removed right away, so the next queued command can
                    // start on the following call.
                    String lines[][] = new String[1][5];
                    lines[0][0] = command[1];
                    lines[0][1] = command[2];
                    lines[0][2] = command[3];
                    lines[0][3] = command[4];
                    DialogScene.getInstance().start(lines, 0);
                    activeCommands.removeElementAt(i);
                    break;
                }

                case 8:
                {
                    int actorId = Integer.parseInt(command[1]);
                    int action = Integer.parseInt(command[2]);
                    int frames = Integer.parseInt(command[3]);
                    if(GameState.getInstance().setActorState(actorId, action, frames))
                    {
                        activeCommands.removeElementAt(i);
                    }
                    break;
                }

                case 9:
                {
                    int frames = Integer.parseInt(command[1]);
                    // With frames = 5 the counter reaches 1 to 5 on five calls without finishing,
                    // and on the sixth call it reaches 6, resets and ends the wait, so a wait
                    // lasts frames + 1 calls.
                    if(++waitCounter > frames)
                    {
                        waitCounter = 0;
                        activeCommands.removeElementAt(i);
                    }
                    break;
                }

                case 10:
                {
                    int actorId = Integer.parseInt(command[1]);
                    int place = Integer.parseInt(command[2]);
                    int speed = Integer.parseInt(command[3]);
                    int facing = Integer.parseInt(command[4]);
                    if(GameState.getInstance().walkActor(actorId, place, speed, facing))
                    {
                        activeCommands.removeElementAt(i);
                    }
                    break;
                }

                case 11:
                {
                    int eventId = Integer.parseInt(command[1]);
                    GameState.getInstance().triggerEvent(eventId);
                    activeCommands.removeElementAt(i);
                    break;
                }

                case 12:
                {
                    String text = command[1];
                    GameState.getInstance().showMessage(text);
                    activeCommands.removeElementAt(i);
                    break;
                }

                case 13:
                {
                    int itemId = Integer.parseInt(command[1]);
                    // Always adds a quantity of 1 of the given item.
                    GameState.getInstance().addItem(itemId, 1);
                    activeCommands.removeElementAt(i);
                    break;
                }

                case 14:
                    // Finishes once TileMap's current fade value equals its target; fadeEnabled is
                    // left on.
                    if(TileMap.fadeColor == TileMap.fadeTarget)
                    {
                        activeCommands.removeElementAt(i);
                    }
                    break;

                case 15:
                    if(TileMap.fadeColor == TileMap.fadeTarget)
                    {
                        // Switches fading off once the target is reached, ending the fade that
                        // type 14 started.
                        TileMap.fadeEnabled = false;
                        activeCommands.removeElementAt(i);
                    }
                    break;

                case 16:
                    if(TileMap.fadeColor == TileMap.fadeTarget)
                    {
                        activeCommands.removeElementAt(i);
                    }
                    break;

                // Like type 15, switches fading off on completion, after a type 16 fade.
                case 17:
                    if(TileMap.fadeColor == TileMap.fadeTarget)
                    {
                        TileMap.fadeEnabled = false;
                        activeCommands.removeElementAt(i);
                    }
                    break;

                case 18:
                {
                    int actorId = Integer.parseInt(command[1]);
                    int facing = Integer.parseInt(command[2]);
                    int frame = Integer.parseInt(command[3]);
                    if(GameState.getInstance().turnActor(actorId, facing, frame))
                    {
                        activeCommands.removeElementAt(i);
                    }
                    break;
                }

                case 19:
                    // Ends when the overlay reports its scroll has finished or when skip was
                    // pressed. Both the hint and skipPressed are reset so the press does not carry
                    // into the next command.
                    if(TileMap.overlay.updateScroll() || GameState.skipPressed)
                    {
                        TileMap.skipHintVisible = false;
                        GameState.skipPressed = false;
                        activeCommands.removeElementAt(i);
                    }
                    break;

                case 21:
                    // Any nonzero argument turns barsShown on and grows the bars in updateBars;
                    // zero shrinks them again.
                    barsShown = Integer.parseInt(command[1]) != 0;
                    activeCommands.removeElementAt(i);
                    break;

                case 22:
                    // Arguments 1 to 3 go to changeMap in the order they appear in the script.
                    GameState.changeMap(Integer.parseInt(command[1]), Integer.parseInt(command[2]), Integer.parseInt(command[3]));
                    activeCommands.removeElementAt(i);
                    break;

                case 23:
                {
                    int target = Integer.parseInt(command[1]);
                    TileMap.getInstance().focusOn(target);
                    activeCommands.removeElementAt(i);
                    break;
                }

                case 25:
                {
                    int actorId = Integer.parseInt(command[1]);
                    int spriteId = Integer.parseInt(command[2]);
                    // Adds the actor with the fixed values 1 and true alongside the script's
                    // sprite id.
                    GameState.getInstance().addActor(actorId, 1, spriteId, true);
                    activeCommands.removeElementAt(i);
                    break;
                }

                case 26:
                {
                    int col = Integer.parseInt(command[1]);
                    int row = Integer.parseInt(command[2]);
                    // The script gives the column first, but setFlag and clearFlag take the row
                    // first, hence the swapped order.
                    GameState.getInstance().setFlag(row, col);
                    activeCommands.removeElementAt(i);
                    break;
                }

                case 27:
                {
                    int col = Integer.parseInt(command[1]);
                    int row = Integer.parseInt(command[2]);
                    GameState.getInstance().clearFlag(row, col);
                    activeCommands.removeElementAt(i);
                    break;
                }

                case 28:
                {
                    int actorId = Integer.parseInt(command[1]);
                    int place = Integer.parseInt(command[2]);
                    GameState.getInstance().setActorPosition(actorId, place);
                    activeCommands.removeElementAt(i);
                    break;
                }

                default:
                    break;
                }
            }

        }
    }

    /**
     * Returns true only when nothing is queued and nothing is running. A command that never
     * finishes or never starts keeps this false.
     */
    public boolean isIdle()
    {
        return activeCommands.isEmpty() && pendingCommands.isEmpty();
    }
}
