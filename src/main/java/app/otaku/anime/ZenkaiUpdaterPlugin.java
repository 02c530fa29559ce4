package app.otaku.anime;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The updater plugin that MainActivity registers for the web layer. No method of it is called
 * yet, so it declares none.
 */
@CapacitorPlugin(name = "ZenkaiUpdater")
public class ZenkaiUpdaterPlugin extends Plugin {}
