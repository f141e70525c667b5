package es.valnolix.eleaopenentr.Models;

/**
 * One row of a selection list: a code that identifies the item and the text shown for it.
 */
public class ItemSelect {
    private String code;
    private String text;

    public ItemSelect(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
