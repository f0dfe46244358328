package com.caltavel;

import com.caltavel.util.Shutdownable;

import java.util.List;
import java.util.Vector;

/**
 * Shuts the program down: each hook may refuse (a download still running, for example); when
 * none does, the shutdown controller ends the program.
 */
public class ShutdownService
{
    private final List hooks = new Vector();
    private ShutdownController controller;

    public void addShutdownHook(Shutdownable hook)
    {
        hooks.add(hook);
    }

    public void setShutdownController(ShutdownController controller)
    {
        this.controller = controller;
    }

    /** @return false when a hook refused */
    public boolean start()
    {
        // The hooks are copied first, so hooks added while shutting down are not visited in this
        // pass.
        Object[] list = hooks.toArray();
        for (int i = 0; i < list.length; i++) {
            Shutdownable hook = (Shutdownable) list[i];
            // Without a controller, each hook shuts itself down. The first refusal ends the loop
            // and leaves later hooks untouched.
            if (!(controller == null ? hook.shutdown() : controller.shutdown(hook)))
                return false;
        }
        if (controller != null)
            controller.shutdown();
        return true;
    }
}
