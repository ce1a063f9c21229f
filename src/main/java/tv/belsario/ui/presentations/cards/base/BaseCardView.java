/*
 * Card view contract: accepts a controller and displays error messages.
 */
package tv.belsario.ui.presentations.cards.base;

public interface BaseCardView<T> {

    public void setController(T controller);

    public void showError(String errorMsg);

}
