package com.renbevex.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A message between the app and the update engine: a name and named variables. toByteArray and
 * Event(byte[]) write and read its binary form: the name, the variable count, then each variable's
 * name, a type byte and its int value or its string bytes with their length.
 */
public class Event {
    private static final byte TYPE_INT = 0;
    private static final byte TYPE_STR = 1;

    private final String name;
    private final List<EventVar> vars = new ArrayList<>();

    public Event(String name) {
        this.name = name;
    }

    public Event(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        name = in.readUTF();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String varName = in.readUTF();
            if (in.readByte() == TYPE_INT) {
                vars.add(new EventVar(varName, in.readInt()));
            } else {
                byte[] value = new byte[in.readInt()];
                in.readFully(value);
                vars.add(new EventVar(varName, value));
            }
        }
    }

    public Event addVar(EventVar var) {
        vars.add(var);
        return this;
    }

    public String getName() {
        return name;
    }

    /**
     * The first variable with this name, or null when the event has none.
     */
    public EventVar getVar(String varName) {
        for (EventVar var : vars) {
            if (var.getName().equals(varName)) {
                return var;
            }
        }
        return null;
    }

    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(name);
        out.writeInt(vars.size());
        for (EventVar var : vars) {
            out.writeUTF(var.getName());
            byte[] str = var.getStrValue();
            if (str == null) {
                out.writeByte(TYPE_INT);
                out.writeInt(var.getValue());
            } else {
                out.writeByte(TYPE_STR);
                out.writeInt(str.length);
                out.write(str);
            }
        }
        out.flush();
        return bytes.toByteArray();
    }
}
