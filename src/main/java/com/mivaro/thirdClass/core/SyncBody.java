/*
 * Holds a message's commands in send order and whether it is the last message. Commands come from
 * the constructor's array and from addAllCommands, both of which skip nulls, so the list keeps
 * only real commands in the order they were given.
 */
package com.mivaro.thirdClass.core;

import java.util.ArrayList;
import java.util.List;

/** The {@code <SyncBody>} of a message: its commands, in order, and the Final flag. */
public class SyncBody {

    private ArrayList<AbstractCommand> commands = new ArrayList<AbstractCommand>();
    private boolean finalMsg;

    /** For JiBX. */
    private SyncBody() {
    }

    /** The commands are copied, leaving out null entries. */
    public SyncBody(AbstractCommand[] commands, boolean finalMsg) {
        this.commands = AbstractCommand.toList(commands);
        this.finalMsg = finalMsg;
    }

    /** Appends the commands in order, leaving out null entries. A null list adds nothing. */
    public void addAllCommands(List<? extends AbstractCommand> moreCommands) {
        if (moreCommands == null) {
            return;
        }
        // Rebuilds the list when unmarshalling left it null, so appending still works.
        if (commands == null) {
            commands = new ArrayList<AbstractCommand>();
        }
        for (AbstractCommand command : moreCommands) {
            if (command != null) {
                commands.add(command);
            }
        }
    }

    /** May be null after unmarshalling a body without commands. */
    public ArrayList<AbstractCommand> getCommands() {
        return commands;
    }

    public boolean isFinalMsg() {
        return finalMsg;
    }

    /**
     * Public, so a caller can mark the message final after building it.
     */
    public void setFinalMsg(boolean finalMsg) {
        this.finalMsg = finalMsg;
    }
}
