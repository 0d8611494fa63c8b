/**
 * The loading bar's count: how many queued sprite loads remain in GameManager's staged load.
 * The host draws its loading bar from it and starts the screen once it reaches 0.
 */
public class Preloader {

    public static int remaining;
}
