/* Stand-in for the host platform's compare types; the id is the QFilter operator it stands for. */
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("="), LIKE("like"), GREATEROREQUAL(">=");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
