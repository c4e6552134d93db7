package unnamed;

/*
 * A choice (type 12): the question, the options shown, and for each option the id of the
 * chooser's event group that runs when it is picked.
 */
public class Dialog extends Command {
    String question;
    String[] options;
    int[] choices;
    Actor chooser;

    Dialog(int type) {
        super(type);
    }
}
