/*
 * Lets packet handlers in common code reach client-only handling without naming client classes
 * directly. Each handler calls run with one of the action name constants and its arguments. Off
 * the client distribution, run does nothing. Otherwise it looks up a static dispatch(String,
 * Object[]) method on the client handler class by reflection, does this only once, and calls it.
 * The action strings are the only link between the two sides, and the receiving method gets the
 * string as its first argument.
 */
package com.evtenor.mechamarurevivalcompat.network;

import java.lang.reflect.Method;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class ClientPacketDispatch {
  public static final String CAPTURE_PUPPET_SNAPSHOT = "capture_puppet_snapshot";
  public static final String CARRIED_BODY_STATE = "carried_body_state";
  public static final String CLEAR_CURSED_FATE_ANIMATION = "clear_cursed_fate_animation";
  public static final String CONTROLLED_PUPPET_STATE = "controlled_puppet_state";
  public static final String CONTROLLED_PUPPET_VISUAL = "controlled_puppet_visual";
  public static final String DEPLOYMENT_VISUAL = "deployment_visual";
  public static final String DETONATION_CINEMATIC = "detonation_cinematic";
  public static final String OPEN_ADMIN_CONFIG = "open_admin_config";
  public static final String OPEN_CAMERA_MONITOR = "open_camera_monitor";
  public static final String OPEN_DEPLOYMENT_REQUEST = "open_deployment_request";
  public static final String OPEN_PUPPET_SELECTION = "open_puppet_selection";
  public static final String ORE_HIGHLIGHTS = "ore_highlights";
  public static final String RESET_ENTITY_STATE = "reset_entity_state";
  public static final String REMOTE_SNAPSHOT = "remote_snapshot";
  public static final String SCOUT_ENERGY = "scout_energy";
  public static final String START_CAMERA_LIVE = "start_camera_live";
  public static final String STOP_CAMERA_VIEW = "stop_camera_view";
  public static final String TRANSFER_VISUALS = "transfer_visuals";
  public static final String VARIANT_HUD = "variant_hud";

  /**
   * Cached after the first successful lookup, and null until run is first called on a client.
   */
  private static Method dispatchMethod;

  private ClientPacketDispatch() {
  }

  public static void run(String action, Object... args) {
    if (FMLEnvironment.dist != Dist.CLIENT) {
      return;
    }

    try {
      // invoke receives action and the args array as two arguments, matching dispatch(String,
      // Object[]); primitive values such as ints and booleans arrive boxed inside args.
      dispatchMethod().invoke(null, action, args);
    } catch (ReflectiveOperationException e) {
      // Both lookup failures and exceptions thrown inside dispatch end up here, because the latter
      // arrive wrapped in a ReflectiveOperationException. They are rethrown unchecked, tagged with
      // the action name.
      throw new IllegalStateException("client packet dispatch failed: " + action, e);
    }
  }

  // The client handler class is looked up by name so it is only loaded on the client.
  private static Method dispatchMethod() throws ReflectiveOperationException {
    if (dispatchMethod == null) {
      Class<?> type = Class.forName("com.evtenor.mechamarurevivalcompat.client.ClientNetworkHandlers");
      dispatchMethod = type.getMethod("dispatch", String.class, Object[].class);
    }
    return dispatchMethod;
  }
}
