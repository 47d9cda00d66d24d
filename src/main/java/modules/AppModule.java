package modules;

/**
 * Module that AppComponentFactory's builder requires; it holds nothing that app/di reads.
 */
public class AppModule {
}
