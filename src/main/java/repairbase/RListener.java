/*
 * An RButton calls this after each click, once it has set its own selection.
 */
package repairbase;

public interface RListener {
    void radioButtonClicked(RButton rButton);
}
