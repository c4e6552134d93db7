package unnamed;

/** The answer of the billing confirm screen, which ShopMenu polls: 0 none yet, 1 paid, 2 cancelled. */
public class DialogResult {
    public volatile int code;
}
