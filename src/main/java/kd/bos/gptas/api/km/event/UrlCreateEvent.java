/*
 * Event passed to a KMUrlCreator: the knowledge entity number and the record's pk.
 */
package kd.bos.gptas.api.km.event;

public class UrlCreateEvent {
    private final String entityId;
    private final Long id;

    public UrlCreateEvent(String entityId, Long id) {
        this.entityId = entityId;
        this.id = id;
    }

    public String getEntityId() {
        return entityId;
    }

    public Long getId() {
        return id;
    }
}
