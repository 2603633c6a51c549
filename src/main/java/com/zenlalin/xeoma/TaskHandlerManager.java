package com.zenlalin.xeoma;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the periodic TaskHandlers and starts or stops all of them together.
 */
class TaskHandlerManager {

    private final List<TaskHandler> handlers = new ArrayList<>();

    void addHandler(TaskHandler handler) {
        handlers.add(handler);
    }

    void startHandlers() {
        for (TaskHandler handler : handlers) {
            handler.start();
        }
    }

    /**
     * Blocks until every handler has finished its current task, as TaskHandler.stop does.
     */
    void stopHandlers() {
        for (TaskHandler handler : handlers) {
            handler.stop();
        }
    }
}
