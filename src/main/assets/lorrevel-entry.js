// Sign-in for the editor page: the admin token for /api calls, the parent-account entry (cookie
// plus RSA-OAEP proofs) when the page is served with account entry on, and the bank screen's
// local token handed in by the app.
(function () {
  var LV = window.LV = { token: null, views: {} };
  var accountEntry = document.documentElement.classList.contains('lan-management');

  LV.api = function (method, path, body) {
    var headers = {};
    if (LV.token) headers.Authorization = 'Bearer ' + LV.token;
    var init = { method: method, headers: headers, credentials: 'same-origin' };
    if (body !== undefined) {
      headers['Content-Type'] = 'application/json';
      init.body = JSON.stringify(body);
    }
    return fetch(path, init).then(function (response) {
      return response.text().then(function (text) {
        var json = {};
        try { json = text ? JSON.parse(text) : {}; } catch (e) { json = { error: text }; }
        if (response.status === 401 && json.reauthenticate) LV.signedOut();
        if (!response.ok) {
          var error = new Error(json.error || ('HTTP ' + response.status));
          error.status = response.status;
          error.body = json;
          throw error;
        }
        return json;
      });
    });
  };

  function show(id, visible) { document.getElementById(id).hidden = !visible; }
  function entryError(message) { document.getElementById('entry-error').textContent = message || ''; }

  LV.signedIn = function (token) {
    LV.token = token;
    show('entry', false);
    show('panel', true);
    if (LV.start) LV.start();
  };
  LV.signedOut = function () {
    LV.token = null;
    show('panel', false);
    show('entry', true);
  };

  // Proof = Base64 of RSA-OAEP(SHA-256) over the secret, labelled "<challenge>:<step>".
  function proof(entry, step, secret) {
    var der = forge.util.decode64(entry.key);
    var key = forge.pki.publicKeyFromAsn1(forge.asn1.fromDer(der));
    var sealed = key.encrypt(forge.util.encodeUtf8(secret), 'RSA-OAEP', {
      md: forge.md.sha256.create(),
      mgf1: { md: forge.md.sha256.create() },
      label: entry.challenge + ':' + step
    });
    return forge.util.encode64(sealed);
  }

  function challenge() { return LV.api('GET', '/api/entry'); }

  function refreshEntry() {
    if (!accountEntry) return;
    challenge().then(function (entry) {
      show('account-form', !entry.remembered);
      show('pin-form', !!entry.remembered);
    }).catch(function (e) { entryError(e.message); });
  }

  document.getElementById('account-form').addEventListener('submit', function (event) {
    event.preventDefault();
    entryError('');
    var phone = document.getElementById('account-phone').value.trim();
    var password = document.getElementById('account-password').value;
    challenge().then(function (entry) {
      return LV.api('POST', '/api/entry', {
        op: 'account', phone: phone, challenge: entry.challenge, proof: proof(entry, 'account', password)
      });
    }).then(refreshEntry).catch(function (e) { entryError(e.message); });
  });

  document.getElementById('pin-form').addEventListener('submit', function (event) {
    event.preventDefault();
    entryError('');
    var pin = document.getElementById('pin').value;
    var request = accountEntry
      ? challenge().then(function (entry) {
          return LV.api('POST', '/api/entry', { op: 'pin', challenge: entry.challenge, proof: proof(entry, 'pin', pin) });
        })
      : LV.api('POST', '/api/login', { password: pin });
    request.then(function (reply) {
      document.getElementById('pin').value = '';
      LV.signedIn(reply.token);
    }).catch(function (e) { entryError(e.message); });
  });

  document.getElementById('logout').addEventListener('click', function () {
    var done = function () { LV.signedOut(); refreshEntry(); };
    if (accountEntry) LV.api('POST', '/api/entry', { op: 'logout' }).then(done, done); else done();
  });

  // The bank screen (LocalBankActivity) hands its token in once the page has loaded.
  window.lorrevelConnectLocal = function (token) {
    document.documentElement.classList.add('local-editor');
    LV.signedIn(token);
  };
  // ...or tells the parent why it has none (LocalBankWebClient: the edit permission lapsed).
  window.lorrevelLocalLoadFailed = function (message) {
    entryError(message);
  };

  refreshEntry();
})();
