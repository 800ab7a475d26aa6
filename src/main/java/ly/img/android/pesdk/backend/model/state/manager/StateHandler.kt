/*
 * Each type needs a public no-argument constructor; the lock makes concurrent first requests share
 * one instance.
 */
package ly.img.android.pesdk.backend.model.state.manager

// One instance of each state model, made on first request.
class StateHandler {
  private val models = HashMap<Class<*>, Any>()

  @Synchronized
  fun <T : Any> getStateModel(type: Class<T>): T = type.cast(models.getOrPut(type) { type.getDeclaredConstructor().newInstance() })
}
