/*
 * Holds a card's id, a product-page deep link and an image URL, each with a fixed default, plus a
 * shown or hidden state; toString reports only the id.
 */
package tv.belsario.model.controllers.services.sync.messages;

public class CardStatus {

    public enum DisplayStatus{
        HIDDEN, SHOWING
    }

    public String id = "UNKNOWN";
    public String url = "http://www.amazon.com/Veuve-Clicquot-Yellow-Label-Champagne/dp/B00LCIU7DE/ref=sr_1_1?ie=UTF8&qid=1430848282&sr=8-1&keywords=champagne"; // deep link to product page
    public String image = "http://greatwinenews.com/vineyard/uploads/2012/11/2010_J-bottle-montage_300dpi-1.jpg"; // image to display on card

    @Override
    public String toString() {
        return "[" + "CardStatus Id = " + id + "]";
    }

}
