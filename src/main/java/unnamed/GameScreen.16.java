package unnamed;
import java.util.Vector;

public final class GameScreen
    implements Screen {

    /**
     * Advances the event steps. Once every running step has finished, the
     * next steps are started, or the screen is closed when none are left.
     */
    final boolean clearAll() {
        // With no steps loaded, the first call only fetches the next steps and reports progress;
        // it does not pass them to runSteps, so they are started by a later call.
        if (visibleItems == null) {
            visibleItems = nextEventStep();
            return true;
        }
        Vector struct = visibleItems;
        boolean allAdvanced;
        if (struct == null) {
            allAdvanced = false;
        } else {
            int size = struct.size();
            allAdvanced = true;
            // A step that is still running keeps allAdvanced false. An empty step vector counts as
            // finished, so the next steps are taken on the same call.
            for (int i = 0; i < size; i++) {
                Command step = (Command) struct.elementAt(i);
                if (step.running) {
                    allAdvanced = false;
                }
            }
        }

        // Once every step has finished, more entries past npcIndex cause the next steps to be
        // fetched and run. Otherwise both the event list and the step reference are dropped before
        // closeScreen, so a later call begins with no current step. The method returns false only
        // while some step is still running.
        if (allAdvanced) {
            if (visibleNpcs != null && npcIndex < visibleNpcs.size()) {
                visibleItems = null;
                visibleItems = nextEventStep();
                runSteps(visibleItems);
                return true;
            }
            visibleNpcs = null;
            visibleItems = null;
            closeScreen();
            return true;
        }
        return false;
    }

    /**
     * Takes the next unit that can evolve and asks whether to evolve it now.
     */
    final boolean hasSelection() {
        if (screenState != 2) return false;

        // Each call takes and removes only the head of the queue, so every unit is asked about
        // once. An empty queue leaves currentCreature null and returns false.
        int remaining = animations.size();
        currentCreature = null;
        if (remaining > 0) {
            Fighter mon = (Fighter) animations.elementAt(0);
            animations.removeElementAt(0);
            // The target species is the next id in sequence. For example, a unit of species 7 is
            // offered species 8 in the prompt.
            int nextLevel = mon.speciesId + 1;
            darkened = true;
            currentCreature = mon;
            startWithText(new StringBuffer().append("\u300a").append(describeUnit(mon, true))
                                                         .append("\u300b \u5df2\u7ecf\u53ef\u4ee5\u8fdb\u5316\u4e3a \u300a")
                                                         .append(Fighter.nameOf(nextLevel))
                                                         .append("\u300b \u662f\u5426\u73b0\u5728\u8fdb\u5316\uff1f\u5982\u679c\u9009\u62e9\u5426\uff0c\u7cfb\u7edf\u4f1a\u5728\u4e0b\u6b21\u5347\u7ea7\u65f6\u518d\u8fdb\u884c\u8fdb\u5316\u63d0\u793a\uff01")
                                                         .toString());
            return true;
        }
        return false;
    }

    /**
     * Shows the level-cap notice for the next queued unit.
     */
    final void resetSelection() {
        if (screenState != 2) return;

        // Only one notice is queued per call, and the unit is removed after its dialog is queued.
        // An empty list does nothing.
        int remaining = messageQueue.size();
        if (remaining > 0) {
            Fighter mon = (Fighter) messageQueue.elementAt(0);
            queueDialog(new StringBuffer().append(Fighter.nameOf(mon.speciesId)).append("\u5df2\u7ecf\u8fbe\u5230\u7b49\u7ea7\u4e0a\u9650\uff0c\u65e0\u6cd5\u7ee7\u7eed\u5347\u7ea7").toString(), null);
            messageQueue.removeElementAt(0);
        }
    }

    /**
     * Advances each animated sprite by one tick, moving to the next frame
     * when the current frame's duration is reached and looping at the end.
     */
    private void processCaption() {
        if (kindList != null) {
            for (int i = 0; i < kindList.length; i++) {
                // The sprite data is looked up again on every tick, because each frame's duration
                // and the frame count are read from it.
                Animation entry = spriteFor(kindList[i]);
                kindList[i].frameTick++;
                // For a frame lasting 3 ticks, frameTick goes 1, 2, 3. At 3 it resets to 0 and the
                // frame advances. With 4 frames, frame 3 advances to 4, which wraps back to 0.
                if (kindList[i].frameTick >= Animation.frameDuration(entry, kindList[i].frame)) {
                    kindList[i].frameTick = 0;
                    kindList[i].frame++;
                    if (kindList[i].frame >= Animation.frameCount(entry)) {
                        kindList[i].frame = 0;
                    }
                }
            }
        }
    }

    /**
     * Reset all static counters.
     */
    static void resetCounters() {
        // These fields are static, so resetting them affects every GameScreen, not just one
        // instance.
        messageY = 0;
        messageX = 0;
        messageTimer = 0;
    }

}
