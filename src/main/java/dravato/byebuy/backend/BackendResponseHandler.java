/*
 * Callback through which backend tasks report their request type and a variable, type-specific set
 * of result values.
 */
package dravato.byebuy.backend;

public interface BackendResponseHandler {
    public enum BackendRequestType {
        GetShoppingList,
        UnshareShoppingList,
        ShareShoppingList,
        OtherShoppingList
    }

    public void requestResult(BackendRequestType type, Object ... results);
}
