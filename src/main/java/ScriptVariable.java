/**
 * A script variable: its name and value.
 */
public class ScriptVariable {
    public String name;
    public int value;
}
