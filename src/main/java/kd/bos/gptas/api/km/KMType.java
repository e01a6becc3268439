/*
 * Split types of knowledge content; getName() is the value stored in forms and configs.
 */
package kd.bos.gptas.api.km;

public enum KMType {
    common, qa, kingscript, java, excel, noun, toc;

    public String getName() {
        return name();
    }
}
