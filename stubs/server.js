// Stand-in for the app's backend (see README): json-server 0.17 serving a copy of db.json, with
// a sign-in middleware that accepts an account of db.json with its password, and sign-in links
// (magic links) whose tokens it keeps in magicLinks. Sessions read with a session token it gave
// carry that account's survey response id.
// Usage: node server.js [port] [seed db.json]
const fs = require('fs');
const os = require('os');
const path = require('path');
const crypto = require('crypto');
const jsonServer = require('json-server');

const port = Number(process.argv[2] || 3000);
const seed = process.argv[3] || path.join(__dirname, 'db.json');
const dbFile = path.join(fs.mkdtempSync(path.join(os.tmpdir(), 'pmbc-db-')), 'db.json');
fs.copyFileSync(seed, dbFile);

const server = jsonServer.create();
const router = jsonServer.router(dbFile);
const db = router.db;
server.use(jsonServer.defaults({ logger: false }));
server.use(jsonServer.bodyParser);

// The account of each session token given out (the app sends it as `Authorization: Bearer`).
const tokens = {};
const session = (account) => {
  const token = crypto.randomBytes(16).toString('hex');
  tokens[token] = account.id;
  return { token, accountId: account.id };
};

// Sign-in: an account of db.json with its password.
server.post('/auth/login', (req, res) => {
  const { email, password } = req.body || {};
  const account = db.get('accounts').find((a) => a.email === email && a.password === password).value();
  if (!account) return res.status(401).json({ message: 'Wrong email or password' });
  res.json(session(account));
});

// Magic link: a one-time token for an account, kept in magicLinks (this stand-in sends no email).
server.post('/auth/magic-link', (req, res) => {
  const account = db.get('accounts').find({ email: (req.body || {}).email }).value();
  if (!account) return res.status(404).json({ message: 'No account with that email' });
  db.get('magicLinks').push({ token: crypto.randomBytes(16).toString('hex'), accountId: account.id }).write();
  res.json({});
});

// The token of a magic link, once, for a session like /auth/login gives.
server.post('/auth/token', (req, res) => {
  const link = db.get('magicLinks').find({ token: (req.body || {}).token }).value();
  if (!link) return res.status(401).json({ message: 'Link not valid' });
  db.get('magicLinks').remove({ token: link.token }).write();
  res.json(session({ id: link.accountId }));
});

// json-server 0.17 cannot expand a null key: an event without a location is answered without one.
server.get('/events/:id', (req, res, next) => {
  const event = db.get('events').getById(req.params.id).value();
  if (event && event.locationId == null) delete req.query._expand;
  next();
});

// Sessions read with a known token carry the id of that account's response to their survey, or null.
router.render = (req, res) => {
  const accountId = tokens[(req.get('Authorization') || '').replace(/^Bearer /, '')];
  const withResponse = (s) => {
    const response = db.get('surveyResponses').find({ surveyId: s.surveyId, accountId }).value();
    return { ...s, surveyResponseId: response ? response.id : null };
  };
  const data = res.locals.data;
  const sessions = req.method === 'GET' && res.statusCode < 400 && accountId != null && /^\/sessions(\/|$)/.test(req.path);
  res.jsonp(!sessions ? data : Array.isArray(data) ? data.map(withResponse) : withResponse(data));
};

server.use(router);
server.listen(port, '127.0.0.1', () => console.log(`backend stand-in on http://127.0.0.1:${port}/ (${dbFile})`));
