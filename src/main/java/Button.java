/**
 * A screen button; GameCanvas only declares fields of this type.
 */
public class Button {
}
