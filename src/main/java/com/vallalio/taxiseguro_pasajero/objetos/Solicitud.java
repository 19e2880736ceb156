/*
 * Holds one taxi request. The coordinates, address, neighbourhood and extra info are fixed by the
 * constructor, and the driver's nickname is set later with setNickname; it is null until then.
 * UtilMainActivity.solicitarTaxiAuto copies all six values into the intent for the service.
 */
package com.vallalio.taxiseguro_pasajero.objetos;

/**
 * One taxi request: where the passenger waits, and the driver it is offered to.
 */
public class Solicitud {
	private double latitud, longitud;
	private String direccion, barrio, infoAdicional, nickname;

	public Solicitud(double latitud, double longitud, String direccion, String barrio, String infoAdicional) {
		this.latitud = latitud;
		this.longitud = longitud;
		this.direccion = direccion;
		this.barrio = barrio;
		this.infoAdicional = infoAdicional;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public double getLatitud() {
		return latitud;
	}

	public double getLongitud() {
		return longitud;
	}

	public String getDireccion() {
		return direccion;
	}

	public String getBarrio() {
		return barrio;
	}

	public String getInfoAdicional() {
		return infoAdicional;
	}

	public String getNickname() {
		return nickname;
	}
}
