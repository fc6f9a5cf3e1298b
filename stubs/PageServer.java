/*
 * Stand-in for the browser's page server, the remote proxy that turns web pages into what the phone
 * shows. It cannot be had here: for an address it returns a page titled with that address whose form
 * has one field of each kind that the browser's text fields edit. Nothing else of a web page is rebuilt.
 */
import javax.microedition.lcdui.TextField;

public final class PageServer {
    static Page load(String address) {
        return new Page(address, address, new String[] {
            Config.concat("This is ", address, " as the page server's stand-in gives it."),
            "The real page server cannot be reached here. Below is a form with one field of each kind."},
            new InputItem[] {
                new InputItem("Name", "", TextField.ANY, 0, false, null),
                new InputItem("Password", "", TextField.PASSWORD, 0, false, null),
                new InputItem("Number", "", TextField.NUMERIC, 0, false, null),
                new InputItem("Message", "", TextField.ANY, 0, true, null),
                new InputItem("Colour", "", TextField.ANY, 2, false, new String[] {"black", "blue", "green", "red", "white"})});
    }
}
