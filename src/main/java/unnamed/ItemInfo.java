/*
 * Plain record pairing an item id with its value and display name.
 */
package unnamed;

public final class ItemInfo {
    byte itemId;
    int  itemValue;
    String itemName = "";
}
