/*
 * Empty WeighingScaleListener methods, so a subclass overrides only the callback it needs.
 */
package obvatia.comm;

public class WeighingScaleAdapter implements WeighingScaleListener {
	public void receiveWeight(WeighingScaleEvent WeighingScaleEvent){};
	public void receiveMessage(WeighingScaleEvent WeighingScaleEvent){};
}
