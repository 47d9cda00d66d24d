package modules;

/**
 * Module that AppComponentFactory creates in build; it holds nothing that app/di reads.
 */
public class MapModule {
}
