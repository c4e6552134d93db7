/*
 * Stand-in for the confirm screen of the outside SMS billing SDK, which cannot be had here. It
 * shows the offer's title and message with one command; whatever the player does, it answers
 * unpaid (2) and hands the display back to the screen it was opened over. It never reports paid.
 */
package a.a.a.a.b;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import unnamed.DialogResult;

public class b extends Form implements CommandListener {
    private final MIDlet midlet;
    private final Displayable previous;
    private DialogResult result;

    public b(MIDlet midlet, Displayable previous, String channel, String product, String sceneCode,
            String recordKey, int buttonType, String title, String message, String serial) {
        super(title);
        this.midlet = midlet;
        this.previous = previous;
        append(message);
        addCommand(new Command("返回", Command.BACK, 1));
        setCommandListener(this);
    }

    /** Registers where the answer goes. */
    public void a(DialogResult result) {
        this.result = result;
    }

    public void commandAction(Command c, Displayable d) {
        Display.getDisplay(midlet).setCurrent(previous);
        result.code = 2;
    }
}
