package com.inet.report.renderer.doc;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This class provides methods to temporarily record drawing commands and replay them to a Graphics2D.<br>
 * 
 *
 */
public class CommandRecorder {

    /**
     * A simple int-var that gets incremented every time we create a new operation list
     */
    private int idCounter = 0;

    private ArrayList<DrawCommand> commands = null;

    /**
     * Keys come from registerTransform. During replay GET_TRANSFORM also writes here, and
     * SET_TRANSFORM with flag true reads from here.
     */
    private HashMap<Integer, AffineTransform> transforms = new HashMap<>();

    public CommandRecorder() {
        this.commands = new ArrayList<DrawCommand>();
    }

    /**
     * Creates a new {@link DrawCommand} and adds it directly to the list <br>
     * of collected commands that will be played to the Graphics-REndering-Target<br>
     * when the complete commands are completed.
     *
     * @param id
     *            the id of the graphics object the command belongs to
     * @param operation
     *            the drawing instruction that the new command contains
     * @param params
     *            the parameters for setting the correct drawing tool.
     */
    public void add(int id, DrawCommand.CommandType operation, ArrayList<Object> params) {
        commands.add(new DrawCommand(id, operation, params));
    }

    /**
     * Creates the new ID to identify the new operation list.
     *
     * @return the nextID
     */
    public int nextId() {
        // Pre-increment makes the first id 1, because id 0 is taken by the graphics passed to
        // replay.
        return ++idCounter;
    }

    /**
     * Register a transform to be able to recreate all transforms when a document is replayed.
     *
     * @param transform the transform to register.
     * @return a index number for the transform to identify this transform.
     */
    public Integer registerTransform(AffineTransform transform) {
        Integer index = findTransformIndex(transform);
        if (index == null) {
            // Keys are never removed, so size is the next free index. Registering A, then B, then
            // a transform equal to A returns 0, 1, 0.
            index = transforms.size();
        }
        // For an existing index this replaces the stored value with the new, equal transform.
        transforms.put(index, transform);
        return index;
    }

    /**
     * Search the index for an already existing transform.
     *
     * @param transform the transform to find.
     * @return the index of the transform or null if the transform was not added.
     */
    public Integer findTransformIndex(AffineTransform transform) {
        // containsValue rejects unknown transforms quickly. The loop then finds the key by equals,
        // which compares matrix values.
        if (transforms.containsValue(transform)) {
            for (Map.Entry<Integer, AffineTransform> t : transforms.entrySet()) {
                if (t.getValue().equals(transform)) {
                    return t.getKey();
                }
            }
        }
        return null;
    }

    public void replay(Graphics2D rendertarget) {
        Map<Integer, Graphics2D> graphics = new HashMap<Integer, Graphics2D>();
        int lastId = 0;
        graphics.put(lastId, rendertarget);
        int size = commands.size();
        for (int i = 0; i < size; i++) {
            DrawCommand cmd = commands.get(i);
            if (cmd.getId() != lastId) {
                lastId = cmd.getId();
                // An id with no registered graphics yields null here, and execute ignores every
                // command given a null graphics.
                rendertarget = graphics.get(lastId);
            }
            // a CREATE command registers a derived graphics under the next free id
            if (cmd.getOperation() == DrawCommand.CommandType.CREATE) {
                // The new graphics gets id graphics.size() and is derived from the graphics of the
                // CREATE command's own id. With only id 0 registered, the first CREATE yields id 1
                // and the next yields 2, so the CREATE order must match the ids handed out by
                // nextId.
                graphics.put(graphics.size(), (Graphics2D)rendertarget.create());
            } else {
                cmd.execute(rendertarget, transforms);
            }
        }
    }

}
