/* Stand-in for the host platform's form configuration (caption of a form). */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private final LocaleString caption;

    public FormConfig(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return caption;
    }
}
