/*
 * Holds the four register-form values: full name, email, phone number and password, which can only
 * be read back through getters.
 */
package com.vallalio.taxiseguro_pasajero.objetos;

/**
 * The data of the register form that Solicitudes.newUser sends.
 */
public class Registro {
	private String nombreCompleto, correo, noCelular, password;

	public Registro(String nombreCompleto, String correo, String noCelular, String password) {
		this.nombreCompleto = nombreCompleto;
		this.correo = correo;
		this.noCelular = noCelular;
		this.password = password;
	}

	public String getNombreCompleto() {
		return nombreCompleto;
	}

	public String getCorreo() {
		return correo;
	}

	public String getNoCelular() {
		return noCelular;
	}

	public String getPassword() {
		return password;
	}
}
