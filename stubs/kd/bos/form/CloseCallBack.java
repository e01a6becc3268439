/*
 * Stand-in for the host platform's close callback: names the plug-in (an instance, or the class
 * name of a plug-in of the parent form) whose closedCallBack receives a child form's return data.
 */
package kd.bos.form;

public class CloseCallBack {
    private final Object plugin;
    private final String className;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.plugin = null;
        this.className = className;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
