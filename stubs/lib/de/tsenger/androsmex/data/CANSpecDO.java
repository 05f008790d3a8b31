package de.tsenger.androsmex.data;

/** Stand-in for the androsmex CAN record: a card access number with the holder's name and NIF. */
public class CANSpecDO {

	private final String can, userName, userNif;

	public CANSpecDO(String can, String userName, String userNif) {
		this.can = can;
		this.userName = userName;
		this.userNif = userNif;
	}

	public String getCanNumber() {
		return can;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserNif() {
		return userNif;
	}

	@Override
	public String toString() {
		return "CAN " + can + " " + userName + " " + userNif;
	}
}
