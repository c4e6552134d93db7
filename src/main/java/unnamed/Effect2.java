package unnamed;

import java.util.Vector;

/*
 * The general script command: each type reads the few of these arguments its handler in
 * GameScreen uses (type 37 jumps to the script id, type 20 gives item value count times, ...).
 */
public class Effect2 extends Command {
    Actor actor;
    Fighter member;
    Vector members;
    String text;
    int[] params;
    int[] itemIds;
    int[] counts;
    int id;
    int value;
    int count;
    int first;
    int second;
    int third;
    int fourth;
    int targetId;
    int param;
    int mode;
    int extra;
    int kind;
    int sceneId;
    int dropTable;
    int exitTarget;
    int winTarget;
    boolean showFlag;
    boolean hideFlag;
    boolean autoFlag;

    Effect2(int type, int id) {
        super(type);
        this.id = id;
    }

    Effect2(int type, String text) {
        super(type);
        this.text = text;
    }

    Effect2(int type, int id, Actor actor) {
        this(type, id);
        this.actor = actor;
    }

    Effect2(int type, int id, int value, int count, Actor actor) {
        this(type, id, actor);
        this.value = value;
        this.count = count;
    }
}
