package unnamed;

public final class ItemRegistry {

   public ItemRegistry(GameScreen host, int startSlot) {
      this.slotIndex = startSlot;
      this.selected = false;
      this.active = false;
   }

   static String getItemName(int itemId, GameScreen game)
   {
      new ContextHolder(game);
      ItemInfo info = findItem(itemId);
      String t = info == null ? "" : info.itemName;
      return t;
   }

   static int getItemValue(int itemId,GameScreen game)
   {
      new ContextHolder(game);
      ItemInfo info = findItem(itemId);
      return info == null ? 0 : info.itemValue;
   }

   static ItemInfo findItem(int id) {
      for(int i = 0; i < items.length; ++i) {
         if(items[i].itemId == id) {
            return items[i];
         }
      }
      return null;
   }

   static int[] getItemIds() {
      int[] v = new int[items.length];

      for(int i = 0; i < items.length; ++i) {
         v[i] = items[i].itemId;
      }

      return v;
   }

   static ItemInfo[] items = null;
   int slotIndex = -1;
   boolean selected = false;
   boolean active = false;
}
