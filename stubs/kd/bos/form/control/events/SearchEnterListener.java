/* Stand-in for the host platform's search enter listener. */
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);
}
