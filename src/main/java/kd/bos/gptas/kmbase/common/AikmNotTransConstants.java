/*
 * Declares an empty class with no fields or methods.
 */
package kd.bos.gptas.kmbase.common;

public class AikmNotTransConstants {
}
