/*
 * Groups commands for one database pair: target and source name the databases, and the nested
 * commands run inside. The list holds any AbstractCommand, and toList drops nulls from the given
 * array. numberOfChanges is boxed so an absent count stays null.
 */
package com.mivaro.thirdClass.core;

import java.util.ArrayList;

/** A {@code <Sync>} command: the target and source databases and the commands for them. */
public class Sync extends AbstractCommand {

    private Target target;
    private Source source;
    /**
     * Null when no count is given; 0 means a count of zero.
     */
    private Long numberOfChanges;
    private ArrayList<AbstractCommand> commands = new ArrayList<AbstractCommand>();

    /** For JiBX. */
    private Sync() {
    }

    /** The commands are copied, leaving out null entries. A null numberOfChanges is left out. */
    public Sync(CmdID cmdID, boolean noResp, Cred cred, Target target, Source source, Meta meta, Long numberOfChanges, AbstractCommand[] commands) {
        super(cmdID, noResp, cred, meta);
        this.target = target;
        this.source = source;
        this.numberOfChanges = numberOfChanges;
        this.commands = toList(commands);
    }

    public Target getTarget() {
        return target;
    }

    public Source getSource() {
        return source;
    }

    public Long getNumberOfChanges() {
        return numberOfChanges;
    }

    /** May be null after unmarshalling a Sync without commands. */
    public ArrayList<AbstractCommand> getCommands() {
        return commands;
    }
}
