// Stand-in for the taxi service's server (HTTP + socket.io 0.9) used by the passenger app.
// All data in memory; drivers come from taxistas.json and go online via taxista.js.
var http = require('http'), fs = require('fs'), path = require('path'), express = require('express');
var PORT = +process.env.PORT || 1689, PANEL_PORT = +(process.env.PANEL_PORT || 80);
var taxistas = require('./taxistas.json'), foto = fs.readFileSync(path.join(__dirname, 'foto.png'));
var usuarios = [], favoritas = [], servicios = [], mensajes = [], pasajeros = {}, ids = { u: 0, f: 0, s: 0 };
taxistas.forEach(function (t) { t.socket = t.pendiente = t.pasajero = null; });

function k(e) { return String(e == null ? '' : e).trim().toLowerCase(); }
function s(v) { return v == null ? '' : String(v); }
function nuevoId(tipo) { return String(++ids[tipo]); }
function dos(n) { return (n < 10 ? '0' : '') + n; }
function hora(d) { return dos(d.getHours()) + ':' + dos(d.getMinutes()); }
function fecha(d) { return d.getFullYear() + '-' + dos(d.getMonth() + 1) + '-' + dos(d.getDate()) + ' ' + hora(d); }
function porEmail(e) { return k(e) && usuarios.find(function (u) { return k(u.email) === k(e); }); }
function taxista(e) { return taxistas.find(function (t) { return k(t.email) === k(e); }); }
function taxistaId(id) { return taxistas.find(function (t) { return s(t.id) === id; }); }
function suPasajero(t) { return (t && (t.pasajero || (t.pendiente && t.pendiente.email))) || ''; }
function error(res, code, msg) { res.status(code).json({ error: msg }); }
function aPasajero(e, ev, data) { var so = pasajeros[k(e)]; if (so) so.emit(ev, data); }
function distancia(la1, lo1, la2, lo2) {
  var r = Math.PI / 180, a = Math.pow(Math.sin((la2 - la1) * r / 2), 2) +
    Math.cos(la1 * r) * Math.cos(la2 * r) * Math.pow(Math.sin((lo2 - lo1) * r / 2), 2);
  return 12742 * Math.asin(Math.sqrt(a));
}
function crearUsuario(b) {
  var u = { id: nuevoId('u'), name: s(b.name), email: s(b.email).trim(), password: s(b.password), phone: s(b.phone) };
  usuarios.push(u);
  return u;
}
function enviarFoto(req, res) { res.type('image/png').send(foto); }

var app = express();
app.use(express.urlencoded({ extended: false }));

app.post('/loginUser', function (req, res) {
  var u = porEmail(req.body.email);
  res.json({ response: u && u.password === s(req.body.password) && u.password ? [{ id: u.id, name: u.name, email: u.email }] : [] });
});
app.post('/newUser', function (req, res) {
  if (!k(req.body.email) || porEmail(req.body.email)) return res.json({ idUser: '-1' });
  res.json({ idUser: crearUsuario(req.body).id });
});
function social(campo) {
  return function (req, res) {
    var b = req.body, u = porEmail(b.email), sid = s(b[campo]);
    if (!u) { u = crearUsuario({ name: b.name, email: b.email }); u[campo] = sid; }
    else if (!sid || u[campo] !== sid) return res.json({ idUser: '-1' });
    res.json({ idUser: u.id });
  };
}
app.post('/newUserFacebook', social('id_facebook'));
app.post('/newUserGPlus', social('id_google'));
app.post('/updatePasswordUser', function (req, res) {
  var u = usuarios.find(function (x) { return x.id === s(req.body.id); });
  if (!u) return error(res, 400, 'Usuario desconocido');
  if (!s(req.body.password)) return error(res, 400, 'Contraseña vacía');
  u.password = s(req.body.password);
  res.json({ response: 'ok' });
});

app.get('/favAdress/:idUser', function (req, res) {
  res.json({ response: favoritas.filter(function (f) { return f.id_own === req.params.idUser; }).map(function (f) {
    return { id: f.id, direccion: f.direccion, latitutd: f.latitutd, longitud: f.longitud };
  }) });
});
app.post('/newfavAdress', function (req, res) {
  var b = req.body, id = nuevoId('f');
  favoritas.push({ id: id, id_own: s(b.id_own), direccion: s(b.direccion), latitutd: s(b.latitutd), longitud: s(b.longitud) });
  res.json({ id: id });
});
app.post('/deletefavAdress', function (req, res) {
  var i = favoritas.findIndex(function (f) { return f.id === s(req.body.id); });
  if (i < 0) return error(res, 404, 'Dirección desconocida');
  favoritas.splice(i, 1);
  res.json({ response: 'ok' });
});

app.post('/getTaxistasNuevoServicio', function (req, res) {
  var la = parseFloat(req.body.latitud), lo = parseFloat(req.body.longitud);
  res.json(taxistas.filter(function (t) {
    t.d = distancia(la, lo, t.latitud, t.longitud);
    return t.socket && !t.pasajero && t.d <= 5;
  }).sort(function (a, b) { return a.d - b.d; }).map(function (t) {
    return { distancia: t.d.toFixed(2), nickname: t.email, placa: t.placa, modelo: t.modelo, marca: t.marca, nombre: t.nombre,
      id: s(t.id), calificacion_0: s(t.calificacion_0), calificacion_1: s(t.calificacion_1), calificacion_2: s(t.calificacion_2),
      foto: t.foto, latitud: s(t.latitud), longitud: s(t.longitud), name_empresa: t.empresa, isFrom_hotel: '0' };
  }));
});
app.post('/getHistoryChat', function (req, res) {
  var u = k(req.body.correoUsuario), t = k(req.body.correoTaxista);
  res.json({ response: mensajes.filter(function (m) {
    return (k(m.correoFrom) === u && k(m.correoTo) === t) || (k(m.correoFrom) === t && k(m.correoTo) === u);
  }).map(function (m) { return { hora: m.hora, correoFrom: m.correoFrom, mensaje: m.mensaje }; }) });
});
function serviciosDe(idUsuario) { return servicios.filter(function (x) { return x.idUsuario === s(idUsuario); }); }
app.post('/calificaServicio', function (req, res) {
  var lista = serviciosDe(req.body.idUsuario), sv = lista[lista.length - 1], c = s(req.body.calificacion).trim();
  if (!sv) return error(res, 400, 'El usuario no tiene servicios');
  if (['0', '1', '2'].indexOf(c) < 0) return error(res, 400, 'Calificación inválida');
  taxistaId(sv.idTaxista)['calificacion_' + c]++;
  sv.calificacion = c;
  sv.comentario = s(req.body.comentario);
  res.json({ response: 'ok' });
});
app.post('/historialServicios', function (req, res) {
  res.json({ response: serviciosDe(req.body.idUsuario).reverse().map(function (x) {
    var t = taxistaId(x.idTaxista);
    return { id: x.id, fecha: fecha(x.fecha), direccion: x.direccion, nombreConductor: t.nombre, placa: t.placa };
  }) });
});
app.get('/th.php', enviarFoto);
app.use(function (req, res) { error(res, 404, 'Ruta desconocida'); });
app.use(function (err, req, res, next) { error(res, err.status || 500, err.message); });

var server = http.createServer(app);
var io = require('socket.io').listen(server);
// The app's socket.io client (AndroidAsync 1.2.4) may set up its reader on the app's thread after
// the server's connect frame has come, and then never reports the connection. It sends a heartbeat
// just before it reads, so after a client's first heartbeat the connect frame is sent again every
// 200 ms until the client sends anything else; a connected client ignores the repeats.
var WebSocket = require('socket.io/lib/transports/websocket/hybi-16'), recibir = WebSocket.prototype.onMessage;
WebSocket.prototype.onMessage = function (packet) {
  var t = this, n = 0, reenvio;
  if (packet.type !== 'heartbeat') t.hablo = true;
  else if (!t.hablo && !t.latido) {
    t.latido = true;
    reenvio = setInterval(function () {
      if (t.hablo || !t.open || ++n > 50) clearInterval(reenvio);
      else t.write('1::');
    }, 200);
  }
  recibir.call(this, packet);
};
io.set('log level', 1);

io.sockets.on('connection', function (socket) {
  var yo = null, correo = '';
  function pasajero(e) { if (k(e)) { correo = s(e).trim(); pasajeros[k(e)] = socket; } }
  function soyTaxista() { return yo && yo.socket === socket ? yo : null; }
  function on(ev, fn) { socket.on(ev, function (d, ack) { fn(d || {}, ack); }); }

  on('joining', function (d, ack) {
    if (d.tipoUsuario === 'taxista') {
      var t = taxista(d.email);
      if (t) {
        yo = t; t.socket = socket; t.pendiente = t.pasajero = null;
        var la = parseFloat(d.latitud), lo = parseFloat(d.longitud);
        if (!isNaN(la + lo)) { t.latitud = la; t.longitud = lo; }
      }
      if (typeof ack === 'function') ack({ ok: !!t });
    } else pasajero(d.email);
  });

  on('newAsignacion', function (d) {
    pasajero(d.email);
    var t = taxista(d.nickname_taxista);
    if (!t || !t.socket || t.pasajero || t.pendiente) return socket.emit('noHayServicio', { mensaje: 'El taxista no está disponible' });
    t.pendiente = { datos: d, email: s(d.email).trim() || correo };
    t.socket.emit('nuevaSolicitud', d);
  });

  on('respuestaTaxista', function (d) {
    var t = soyTaxista(), p = t && t.pendiente;
    if (!p) return;
    t.pendiente = null;
    if (String(d.aceptado) !== 'true') return aPasajero(p.email, 'servicioRechazado', { mensaje: 'El taxista rechazó el servicio' });
    t.pasajero = p.email;
    servicios.push({ id: nuevoId('s'), idUsuario: s(p.datos.idUsuario), correoUsuario: p.email, idTaxista: s(t.id),
      direccion: s(p.datos.address), fecha: new Date(), calificacion: null, comentario: null });
    aPasajero(p.email, 'respuestaServicio', { clave: String(1000 + Math.floor(Math.random() * 9000)), placaConductor: t.placa,
      nombreConductor: t.nombre, telConductor: t.telefono, email: t.email, profile_pic: t.foto });
  });

  on('posicion', function (d) {
    var t = soyTaxista(), la = parseFloat(d.latitud), lo = parseFloat(d.longitud);
    if (!t || isNaN(la + lo)) return;
    t.latitud = la; t.longitud = lo;
    if (t.pasajero) aPasajero(t.pasajero, 'posicionTaxista', { latitud: s(la), longitud: s(lo) });
  });

  on('chat', function (d) {
    var t = soyTaxista(), texto = s(d.texto), ahora = hora(new Date());
    if (t) {
      mensajes.push({ correoFrom: t.email, correoTo: s(d.email), mensaje: texto, hora: ahora });
      return aPasajero(d.email, 'chatRes', { texto: texto });
    }
    t = taxista(d.email);
    var de = correo || suPasajero(t);
    mensajes.push({ correoFrom: de, correoTo: t ? t.email : s(d.email), mensaje: texto, hora: ahora });
    if (t && t.socket) t.socket.emit('chat', { email: de, texto: texto });
  });

  on('cancelaServicio', function (d) {
    var t = taxista(d.nickname);
    if (!t) return;
    if (t.socket) t.socket.emit('servicioCancelado', { email: correo || suPasajero(t) });
    t.pendiente = t.pasajero = null;
  });

  socket.on('terminar', function (d, ack) {
    var t = soyTaxista();
    if (t) t.pendiente = t.pasajero = null;
    if (typeof ack === 'function') ack();
  });

  socket.on('disconnect', function () {
    if (soyTaxista()) { yo.socket = yo.pendiente = null; }
    if (correo && pasajeros[k(correo)] === socket) delete pasajeros[k(correo)];
  });
});

server.listen(PORT, function () { console.log('Servidor escuchando en el puerto ' + server.address().port); });
var panel = express();
panel.get('/th.php', enviarFoto);
http.createServer(panel).on('error', function (e) {
  console.log('Sin puerto de fotos ' + PANEL_PORT + ': ' + e.code);
}).listen(PANEL_PORT, function () { console.log('Fotos en el puerto ' + PANEL_PORT); });
