/* Stand-in for the host platform's tab container (the active page is client-side only). */
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
    public void activeTab(String tabKey) {
    }
}
