// Stand-in for the drivers' app (socket.io 0.9 client). Usage: node taxista.js <email> [url]
// stdin commands: aceptar | rechazar | posicion <lat> <lng> | chat <texto> | terminar | salir
var io = require('socket.io-client'), readline = require('readline');
var email = process.argv[2], url = process.argv[3] || process.env.SERVIDOR_URL || 'http://localhost:1689';
if (!email) { console.error('Uso: node taxista.js <email> [url]'); process.exit(1); }
var socket = io.connect(url, { 'force new connection': true });
var pendiente = null, respuesta = null, pasajero = null, conectado = false;

socket.on('connect', function () {
  conectado = true;
  socket.emit('joining', { tipoUsuario: 'taxista', email: email }, function (r) {
    if (r && r.ok) return console.log('CONECTADO ' + email);
    console.error('Taxista desconocido: ' + email);
    salir(1);
  });
});
socket.on('error', function (e) { console.error('Error de conexión: ' + e); if (!conectado) process.exit(1); });
socket.on('nuevaSolicitud', function (d) {
  pendiente = d || {}; pasajero = pendiente.email;
  console.log('SOLICITUD ' + JSON.stringify(d));
  if (respuesta !== null) responder(respuesta);
});
socket.on('chat', function (d) { console.log('CHAT ' + JSON.stringify(d)); });
socket.on('servicioCancelado', function (d) { pendiente = null; console.log('CANCELADO ' + JSON.stringify(d)); });

function responder(ok) {
  if (!pendiente) { respuesta = ok; return; }
  socket.emit('respuestaTaxista', { aceptado: ok });
  pendiente = respuesta = null;
  console.log('RESPONDIDO ' + (ok ? 'aceptado' : 'rechazado'));
}
function salir(code) {
  try { socket.disconnect(); } catch (e) {}
  setTimeout(function () { process.exit(code || 0); }, 200);
}

readline.createInterface({ input: process.stdin }).on('line', function (l) {
  var p = l.trim().split(/\s+/), c = p[0];
  if (c === 'aceptar' || c === 'rechazar') responder(c === 'aceptar');
  else if (c === 'posicion') socket.emit('posicion', { latitud: +p[1], longitud: +p[2] });
  else if (c === 'chat') pasajero ? socket.emit('chat', { email: pasajero, texto: l.replace(/^\s*chat\s?/, '') }) : console.error('Sin pasajero');
  else if (c === 'terminar') socket.emit('terminar', {}, function () { console.log('TERMINADO'); });
  else if (c === 'salir') salir();
  else if (c) console.error('Comando desconocido: ' + c);
}).on('close', function () { salir(); });
process.on('SIGINT', function () { salir(); });
process.on('SIGTERM', function () { salir(); });
