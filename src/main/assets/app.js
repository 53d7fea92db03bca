// Die Seite von index.html und iPad.html: spricht über die Brücke "android" mit Main.
var eintraege = {};

// Main ruft das einmal je gespeichertem Eintrag auf, dann ohne Argumente als Ende der Liste.
function geladen(kennzeichen, ort) {
	if (arguments.length === 0) {
		zeigeListe();
	} else {
		eintraege[kennzeichen] = ort;
	}
}

function zeigeListe() {
	var liste = document.getElementById('liste');
	liste.innerHTML = '';
	Object.keys(eintraege).forEach(function (kennzeichen) {
		var zeile = document.createElement('li');
		zeile.textContent = kennzeichen + ': ' + eintraege[kennzeichen] + ' ';
		var entfernen = document.createElement('button');
		entfernen.textContent = 'Entfernen';
		entfernen.onclick = function () {
			android.removeValue(kennzeichen);
			delete eintraege[kennzeichen];
			zeigeListe();
		};
		zeile.appendChild(entfernen);
		liste.appendChild(zeile);
	});
}

function speichern() {
	var kennzeichen = document.getElementById('kennzeichen').value.trim();
	var ort = document.getElementById('ort').value.trim();
	if (kennzeichen === '') {
		alert('Bitte ein Kennzeichen eingeben.');
		return;
	}
	android.storeValue(kennzeichen, ort);
	eintraege[kennzeichen] = ort;
	zeigeListe();
	android.interstitial();
}

function mailen() {
	var text = Object.keys(eintraege).map(function (kennzeichen) {
		return kennzeichen + ': ' + eintraege[kennzeichen];
	}).join('\n');
	android.sendMail('Meine Kennzeichen', text, null);
}

function zeigeInfo() {
	document.getElementById('info').style.display = 'block';
	android.cancelBackKey(true);
}

// Main ruft das mit der Zurück-Taste auf, solange die Info offen ist.
function onBackKey() {
	document.getElementById('info').style.display = 'none';
	android.cancelBackKey(false);
}

window.onload = function () {
	android.loadAll('geladen');
};
