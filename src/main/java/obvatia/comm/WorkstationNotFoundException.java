/*
 * Exception whose message names the station number for which no workstation was found.
 */
package obvatia.comm;

public class WorkstationNotFoundException extends ABSCommException {

	public WorkstationNotFoundException(String stationNumber)
	{
		super("Cannot found an Workstation with the Station Number " + stationNumber);
	}

}
