/*
 * Builds the link of a knowledge record; returns "" when the record has none.
 */
package kd.bos.gptas.api.km;

import kd.bos.gptas.api.km.event.UrlCreateEvent;

public interface KMUrlCreator {
    String getUrl(UrlCreateEvent event);
}
