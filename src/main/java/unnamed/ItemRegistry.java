/*
 * Looks up item names and values by id in the static items table, which must be filled before any
 * lookup because each scan reads items.length; an unknown id yields an empty name or a value of 0.
 */
package unnamed;

public final class ItemRegistry {

   public ItemRegistry(GameScreen screen, int taskId) {
      this.slotIndex = taskId;
      this.selected = false;
      this.active = false;
   }

   static String getItemName(int taskId, GameScreen game)
   {
      new ContextHolder(game);
      ItemInfo info = findItem(taskId);
      String name = info == null ? "" : info.itemName;
      return name;
   }

   static int getItemValue(int taskId,GameScreen game)
   {
      new ContextHolder(game);
      ItemInfo info = findItem(taskId);
      return info == null ? 0 : info.itemValue;
   }

   /**
    * Linear scan in which the first matching entry wins when ids repeat; the byte id is widened to
    * int before the comparison.
    */
   static ItemInfo findItem(int id) {
      for(int i = 0; i < items.length; ++i) {
         if(items[i].itemId == id) {
            return items[i];
         }
      }
      return null;
   }

   static int[] getItemIds() {
      int[] ids = new int[items.length];

      for(int i = 0; i < items.length; ++i) {
         ids[i] = items[i].itemId;
      }

      return ids;
   }

   static ItemInfo[] items = null;
   int slotIndex = -1;
   boolean selected = false;
   boolean active = false;
}
