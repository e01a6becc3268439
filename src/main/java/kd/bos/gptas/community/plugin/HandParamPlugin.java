/*
 * Rewrites the "signkey" field whenever it is edited: a non-blank new value is replaced by the
 * text "signkey" followed by its Encrypters.encode result.
 */
package kd.bos.gptas.community.plugin;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class HandParamPlugin extends AbstractFormPlugin {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propName = property.getName();
        if ("signkey".equals(propName) && e.getChangeSet()[0].getNewValue() != null) {
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            // setValue below fires propertyChanged again; the contains check keeps that second
            // pass from encoding the prefixed value a second time.
            if (StringUtils.isNotBlank(newValue) && !newValue.contains("signkey")) {
                String ciphertext = "signkey" + Encrypters.encode(newValue);
                this.getModel().setValue("signkey", ciphertext);
            }

        }
    }
}
