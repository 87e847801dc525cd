package com.lanretro.spoc.client.endpoint;

import com.lanretro.spoc.client.SpocClientParams;

import java.util.Collection;

/**
 * Each call takes SpocEntity collections and reports failure through SpocEndpointException. The
 * two register overloads differ only in the enablePresence flag. registerToken returns nothing, so
 * it signals failure only by throwing. The timeouts on register and listen are passed through as
 * given. getClientParams exposes the configuration the instance was built with. shutdown is meant
 * to be the last call on an instance.
 */
public interface ISpocEndpointClient {
  
  
  /**
   * Sends a register request of SpocEntity collection with specified responseTimeout and returns the SpocEndpointResponse corresponding to status of register requests
   * @param entities
   *          the collection of SpocEntities to register
   * @param responseTimeout
   * 		  timeout for the register request
   * @throws SpocEndpointException 
   */
  public SpocEndpointResponse register(Collection<SpocEntity> entities, int responseTimeout) throws SpocEndpointException;
  
  /**
   * Sends a register request of SpocEntity collection with specified responseTimeout and returns the SpocEndpointResponse corresponding to status of register requests
   * @param entities
   *          the collection of SpocEntities to register
   * @param responseTimeout
   * 		  timeout for the register request
   * @param enablePresence
   * 		  whether the client wants to receive presence information
   * @throws SpocEndpointException 
   */
  public SpocEndpointResponse register(Collection<SpocEntity> entities, int responseTimeout, boolean enablePresence) throws SpocEndpointException;
  
  
  /**
   * Sends a listen request of SpocEntity collection with specified responseTimeout and returns the appropriate SpocEndpointResponse object
   * @param entities
   *          the collection of SpocEntities to listen for
   * @param responseTimeout
   * 		  timeout for the listen request
   * @throws SpocEndpointException 
   */

  public SpocEndpointResponse listen(Collection<SpocEntity> entities, int responseTimeout) throws SpocEndpointException;

 
  /**
   * Sends a poll request of SpocEntity collection and returns the appropriate SpocEndpointResponse object
   * @param entities
   *          the collection of SpocEntities to poll
   * @throws SpocEndpointException 
   */
  public SpocEndpointResponse poll(Collection<SpocEntity> entities) throws SpocEndpointException;
  

  /**
   * Registers the push tokens of the given entities.
   * @param entities
   * @throws SpocEndpointException
   */
  public void registerToken(Collection<SpocEntity> entities) throws SpocEndpointException;

  /*
   * Returns the params for the SpocClientInstance
   */
  public SpocClientParams getClientParams();

  
  /**
   * clean shutdown
   */
  public void shutdown();
}
