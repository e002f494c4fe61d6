/*
 * Row actions that adapters forward to their owner, each given the row's index.
 */
package dravato.byebuy;

interface UserInput {
    void addItem(int index);

    void updateItem(int index);

    void editItem(int index);

    void deleteItem(int index);

    void deleteHistoryItem(int index);
    
    void deleteLastShoppingItem(int index);
}
