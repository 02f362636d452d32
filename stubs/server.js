// Stand-in for the app's backend (see README): json-server 0.17 serving a copy of db.json, with
// the nested routes of routes.json and a sign-in middleware that accepts an account of db.json
// with its password. Usage: node server.js [port] [seed db.json]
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

const session = (account) => ({ token: crypto.randomBytes(16).toString('hex'), accountId: account.id });

// Sign-in: an account of db.json with its password.
server.post('/auth/login', (req, res) => {
  const { email, password } = req.body || {};
  const account = db.get('accounts').find((a) => a.email === email && a.password === password).value();
  if (!account) return res.status(401).json({ message: 'Wrong email or password' });
  res.json(session(account));
});

server.use(jsonServer.rewriter(JSON.parse(fs.readFileSync(path.join(__dirname, 'routes.json'), 'utf8'))));
server.use(router);
server.listen(port, '127.0.0.1', () => console.log(`backend stand-in on http://127.0.0.1:${port}/ (${dbFile})`));
