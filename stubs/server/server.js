// Stand-in for the messenger server, used by the app's tests and start command.
// In-memory only: HTTP JSON API under /api plus a socket.io watcher channel.
'use strict';
const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');

const users = new Map(), byName = new Map(), sessions = new Map(), pubKeys = new Map();
const convs = new Map(), messages = new Map(), calls = new Map(), groupKeys = new Map(), pushTokens = new Map();
const seq = { user: 0, conv: 0, msg: 0, call: 0 };

const fail = (status, error) => { throw { status, error }; };

function cookieSid(header) {
  for (const part of String(header || '').split(';')) {
    const i = part.indexOf('=');
    if (i > 0 && part.slice(0, i).trim() === 'sid') return part.slice(i + 1).trim().replace(/^"(.*)"$/, '$1');
  }
  return null;
}

const userForSid = (sid) => (sid && sessions.has(sid) ? users.get(sessions.get(sid)) : null);
const toId = (v) => { const n = Number(v); return Number.isInteger(n) && n > 0 ? n : null; };
const others = (conv, uid) => conv.members.filter((m) => m !== uid);
const isMember = (conv, uid) => !!conv && conv.members.includes(uid);
const str = (v) => typeof v === 'string' && v.length > 0;
const need = (ok, msg) => ok || fail(400, msg);

function emitTo(ids, event, payload) {
  if (ids.length) io.to(ids.map((id) => 'user:' + id)).emit(event, payload);
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
      const text = Buffer.concat(chunks).toString('utf8').trim();
      if (!text) return resolve({});
      try { const b = JSON.parse(text); if (b && typeof b === 'object' && !Array.isArray(b)) return resolve(b); } catch (e) { /* below */ }
      reject({ status: 400, error: 'bad json' });
    });
    req.on('error', reject);
  });
}

function login(body) {
  need(str(body.username), 'username required');
  let user = byName.get(body.username);
  if (!user) { user = { id: ++seq.user, username: body.username }; users.set(user.id, user); byName.set(user.username, user); }
  const sid = crypto.randomBytes(24).toString('hex');
  sessions.set(sid, user.id);
  return [200, { id: user.id, sid }, { 'Set-Cookie': `sid=${sid}; Path=/` }];
}

function convView(c, uid) {
  const out = { id: c.id, name: c.name, member_ids: c.members };
  if (c.members.length === 2 && c.name == null) out.peer = { username: users.get(others(c, uid)[0]).username };
  return out;
}

function memberConv(id, uid) {
  const conv = convs.get(toId(id)) || fail(404, 'not found');
  return isMember(conv, uid) ? conv : fail(403, 'forbidden');
}

function callFor(id, uid) {
  const call = calls.get(toId(id));
  return call && isMember(convs.get(call.conversation_id), uid) ? call : fail(404, 'not found');
}

const callAction = (status, event) => (u, b, m) => {
  const call = callFor(m[1], u.id);
  call.status = status;
  if (status === 'declined' && !call.declined_by.includes(u.id)) call.declined_by.push(u.id);
  emitTo(others(convs.get(call.conversation_id), u.id), event, { callId: call.id });
  return { ok: true };
};

const routes = [
  ['GET /api/me', (u) => ({ id: u.id })],
  ['PUT /api/keys', (u, b) => {
    need(str(b.public_key), 'public_key required');
    pubKeys.set(u.id, b.public_key);
    return { ok: true };
  }],
  ['GET /api/users/keys', (u, b, m, q) => {
    const keys = {};
    for (const id of String(q.get('ids') || '').split(',').map(toId)) if (id && pubKeys.has(id)) keys[id] = pubKeys.get(id);
    return { keys };
  }],
  ['GET /api/conversations', (u) => ({
    conversations: [...convs.values()].filter((c) => isMember(c, u.id)).map((c) => convView(c, u.id)),
  })],
  ['POST /api/conversations', (u, b) => {
    need(b.member_ids === undefined || Array.isArray(b.member_ids), 'member_ids must be a list');
    const members = [u.id];
    for (const raw of b.member_ids || []) {
      const id = toId(raw);
      need(users.has(id), 'unknown user ' + raw);
      if (!members.includes(id)) members.push(id);
    }
    const conv = { id: ++seq.conv, name: str(b.name) ? b.name : null, members };
    convs.set(conv.id, conv);
    return { conversation: { id: conv.id, name: conv.name, member_ids: members } };
  }],
  ['POST /api/conversations/:id/messages', (u, b, m) => {
    const conv = memberConv(m[1], u.id);
    const msg = { id: ++seq.msg, conversation_id: conv.id, sender_id: u.id, message_type: str(b.message_type) ? b.message_type : 'text' };
    for (const f of ['content', 'encrypted_content', 'attachment']) if (b[f] !== undefined) msg[f] = b[f];
    messages.set(msg.id, msg);
    emitTo(others(conv, u.id), 'new_message_room', { conversationId: conv.id, message: msg });
    return { message: msg };
  }],
  ['GET /api/messages/:id', (u, b, m) => {
    const msg = messages.get(toId(m[1]));
    if (!msg || !isMember(convs.get(msg.conversation_id), u.id)) fail(404, 'not found');
    return { message: msg };
  }],
  ['POST /api/group-keys', (u, b) => {
    const conv = memberConv(b.conversation_id, u.id);
    need(Array.isArray(b.keys), 'keys must be a list');
    for (const k of b.keys) need(k && isMember(conv, toId(k.user_id)) && str(k.wrapped_key), 'bad key entry');
    for (const k of b.keys) groupKeys.set(conv.id + ':' + toId(k.user_id), { user_id: toId(k.user_id), conversation_id: conv.id, wrapped_by: u.id, wrapped_key: k.wrapped_key });
    return { ok: true };
  }],
  ['GET /api/group-keys', (u) => ({
    keys: [...groupKeys.values()].filter((k) => k.user_id === u.id)
      .map((k) => ({ conversation_id: k.conversation_id, wrapped_by: k.wrapped_by, wrapped_key: k.wrapped_key })),
  })],
  ['POST /api/calls', (u, b) => {
    const conv = memberConv(b.conversation_id, u.id);
    need(b.call_type === 'voice' || b.call_type === 'video', 'bad call_type');
    const call = { id: ++seq.call, conversation_id: conv.id, caller_id: u.id, call_type: b.call_type, status: 'ringing', declined_by: [] };
    calls.set(call.id, call);
    emitTo(others(conv, u.id), 'call_incoming', { callId: call.id, conversationId: conv.id, callerName: u.username, callType: call.call_type });
    return { call: { id: call.id, status: call.status } };
  }],
  ['GET /api/calls/:id', (u, b, m) => {
    const { id, conversation_id, status, declined_by } = callFor(m[1], u.id);
    return { call: { id, conversation_id, status, declined_by } };
  }],
  ['POST /api/calls/:id/decline', callAction('declined', 'call_rejected')],
  ['POST /api/calls/:id/end', callAction('ended', 'call_ended')],
  ['POST /api/push/register', (u, b) => {
    need(str(b.token), 'token required');
    const list = pushTokens.get(u.id) || [];
    const found = list.find((t) => t.token === b.token), platform = b.platform ?? null;
    if (found) found.platform = platform; else list.push({ token: b.token, platform });
    pushTokens.set(u.id, list);
    return { ok: true };
  }],
  ['GET /api/push/tokens', (u) => ({ tokens: pushTokens.get(u.id) || [] })],
];
for (const r of routes) r.push(new RegExp('^' + r[0].replace(':id', '(\\d+)') + '$'));

function send(res, status, body, headers) {
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', ...headers });
  res.end(JSON.stringify(body));
}

async function handle(req, res) {
  const url = new URL(req.url, 'http://127.0.0.1');
  const path = url.pathname.replace(/(.)\/+$/, '$1');
  if (req.method === 'POST' && path === '/api/login') return send(res, ...login(await readBody(req)));
  let match = null;
  const route = routes.find((r) => (match = r[2].exec(req.method + ' ' + path)));
  if (!route) return send(res, 404, { error: 'not found' });
  const user = userForSid(cookieSid(req.headers.cookie));
  if (!user) return send(res, 401, { error: 'unauthorized' });
  const body = req.method === 'GET' ? {} : await readBody(req);
  send(res, 200, route[1](user, body, match, url.searchParams));
}

const server = http.createServer((req, res) => {
  handle(req, res).catch((e) => {
    if (res.headersSent) return res.end();
    if (e && e.status) return send(res, e.status, { error: e.error });
    console.error(e);
    send(res, 500, { error: 'internal error' });
  });
});

const io = new Server(server, { allowEIO3: true });
io.engine.generateId = () => 'eio-' + crypto.randomBytes(15).toString('base64url');
const fixQuery = (req) => {
  if (!req.url.startsWith('/socket.io/')) return;
  const q = Object.fromEntries(new URL(req.url, 'http://127.0.0.1').searchParams);
  if (q.sid && !q.sid.startsWith('eio-')) { q.app_sid = q.sid; delete q.sid; }
  req._query = q;
};
server.prependListener('request', fixQuery);
server.prependListener('upgrade', fixQuery);
io.use((socket, next) => {
  const q = socket.handshake.query || {};
  const user = userForSid(q.app_sid || (socket.handshake.auth || {}).sid || cookieSid(socket.handshake.headers.cookie));
  if (!user) return next(new Error('unauthorized'));
  socket.data.userId = user.id;
  next();
});
io.on('connection', (socket) => socket.join('user:' + socket.data.userId));

function shutdown() {
  io.close(() => process.exit(0));
  server.closeAllConnections();
  setTimeout(() => process.exit(0), 1000).unref();
}
process.on('SIGTERM', shutdown);
process.on('SIGINT', shutdown);

server.listen(Number(process.env.PORT) || 0, '127.0.0.1', () => {
  process.stdout.write('listening ' + server.address().port + '\n');
});
