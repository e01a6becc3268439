/* Stand-in for the host platform's proxy of client-side actions of a view. */
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String name, Object param);

    void setEntryProperty(String key, String prop, Object value);
}
