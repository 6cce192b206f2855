/*
 * Answers a free-text question about vehicle inspection by choosing one row of a fixed
 * question-and-answer table. When the class loads, every row's trigger expression is compiled into
 * a whole-word pattern. answer cuts the question to 200 characters and passes it through
 * Data.plain. It then tries the rows in table order, takes the first hit and falls back to the
 * last row. A separate pattern of English cues picks the reply column, and three booking rows can
 * chain their replies. The result is a five-element string array: row key, reply text, the row's
 * action, its reference link and a language tag.
 */
package ro.draroza.mobil;

import java.util.regex.Pattern;

/**
 * Every field is filled once during class initialization and only read after that. Each call to
 * answer creates its own matchers, so calls share no mutable state and the same question always
 * gives the same result.
 */
final class Assistant {
    // Each row: key, action, trigger regex, Romanian answer, English answer, reference link.
    // The last row is the fallback; its regex "a^" never matches.
    static final String[][] KB = {
        {"hold","rar","talon(ul)? (retinut|luat|ridicat)|retin[a-z]* (talon|certificat)[a-z]*|redoband[a-z]*|certificat(ul)? retinut|confiscat talonul|took my registration|registration retained|luat talonul|ridicat talonul","Dacă talonul a fost reținut pentru ITP expirat sau defecțiuni, verificarea pentru redobândire se face la RAR. Contactează reprezentanța înainte de deplasare.","If your registration certificate was retained for an expired inspection or defects, contact RAR for the reinstatement inspection.","https://www.rarom.ro/?p=664"},
        {"expired","valid","expirat[a-z]*|itp ul a trecut|ramas fara itp|fara itp|itp (este )?anulat|perioada de gratie|pot (sa )?(circul|conduc|merge|merg pe roti)( )?(cu programarea|pana la voi)?$|am voie sa circul$|expired|can i drive|grace period|mai am voie sa conduc|pot circula cu programarea","Pentru un vehicul înmatriculat în România, expirarea ITP suspendă de drept înmatricularea. Nu circula pe drumurile publice, nici până la stație. O programare nu dă drept de circulație. Organizează transportul pe platformă.","When a Romanian-registered vehicle’s ITP expires, its registration is suspended. Do not drive on public roads, even to the station. A booking gives no driving rights. Arrange transport on a flatbed.","https://prog.rarom.ro/rarpol/"},
        {"uninspected","call","respin[a-z]*|reinspect[a-z]*|reverific[a-z]*|revenire|dupa reparatii|nu am trecut|picat|failed|retest|reinspection|respins[a-z]*|respingere","După respingere, verifică raportul și remediază deficiențele. Dacă revii în cel mult 30 de zile calendaristice de la prima prezentare, se reverifică sistemele afectate și eventualele deficiențe noi. După termen este necesară o inspecție completă. Termenul nu conferă drept de circulație.","After a failed inspection, address the defects in the report. Within 30 calendar days of the initial inspection, the affected systems and any new defects are checked. After that, a full inspection is required. The deadline does not give permission to drive.","https://www.rarom.ro/cs-uploads/RNTR%201.pdf"},
        {"defect","call","bec[a-z]*|far(uri|ul|urile)?|martor[a-z]*|abs|airbag|parbriz[a-z]*|anvelope[a-z]*|cauciuc[a-z]*|defect[a-z]*|frane[a-z]*|rugina|fum|check engine|scurger[a-z]*|stopuri|fisur[a-z]*|becuri|lumini[a-z]*|trec cu|trece cu|warning light|cracked|tyres|bulb|brakes|anvelopa e taiata","Inspectorul stabilește rezultatul doar la verificarea vehiculului. Pentru o problemă la frâne, direcție, martori de bord sau lumini, cere întâi o evaluare în service. Dacă siguranța e afectată, nu conduce vehiculul.","Only the inspector can determine the result. Have warning lights, braking, steering or lighting faults checked by a qualified repair shop first. Do not drive an unsafe vehicle.","https://www.rarom.ro/cs-uploads/RNTR%201.pdf"},
        {"taxi","valid","taxi[a-z]*|uber|bolt|transport alternativ|rideshare","Pentru taxi și transport alternativ, regula periodică este la 6 luni. Un taxi nou la prima înmatriculare în România are prima ITP la un an. Verifică data exactă la RAR.","The regular interval for taxis and ride-hailing cars is six months. A taxi registered new in Romania has its first inspection after one year. Check your actual expiry with RAR.","https://www.rarom.ro/cs-uploads/RNTR%201.pdf"},
        {"goods","valid","(periodicitate|la cat timp|valabil[a-z]*|cand fac|cat tine|cat e valabil|cati ani).*(autoutilitara|duba|marfa)|(duba|marfa|autoutilitara).*(valabil[a-z]*|la cat timp|periodicitate|cati ani)|van interval","La transportul de marfă cu MTMA de cel mult 3,5 t, ITP este anuală. Pentru un vehicul nou la prima înmatriculare în România, prima ITP este la 2 ani, cu excepții pentru mărfuri periculoase. Limitele tehnice ale stației se verifică separat.","For goods vehicles up to 3.5 t maximum authorised mass, the regular interval is one year. The first inspection is after two years for vehicles registered new in Romania, with exceptions for dangerous goods. Station limits apply separately.","https://www.rarom.ro/cs-uploads/RNTR%201.pdf"},
        {"age","valid","periodicitat[a-z]*|vechim[a-z]*|la (cati ani|cat timp)|cat (e |este )?valabil[a-z]*|cat tine|masina noua|masini noi|autoturism nou|12 ani|prima (inspectie|itp)|primul itp|anual|din cati in cati|o data la|how often|new car|first inspection|how long is it valid|periodicitatea|cat (e |este )?valabil","Pentru un autoturism obișnuit de uz personal, prima ITP este la 3 ani dacă a fost înmatriculat nou în România, apoi la 2 ani. De la 12 ani vechime, ITP este anuală, cu excepția vehiculelor istorice. Se ia în calcul anul fabricației din CIV. Confirmă scadența la RAR.","For a standard private car registered new in Romania, the first ITP is after three years, then every two years. From 12 years of age it is annual, except for historic vehicles. Check the exact expiry with RAR.","https://www.rarom.ro/cs-uploads/RNTR%201.pdf"},
        {"lease","docs","leasing|lease(d)? car","Pentru leasing pregătește actul tău de identitate, talonul și RCA valabilă. Poți prezenta CIV în original sau copia certificată „conform cu originalul” și ștampilată de societatea de leasing.","For a leased car, bring your ID, registration certificate, valid RCA and the original CIV or a true copy certified and stamped by the leasing company.","https://www.rarom.ro/?p=666"},
        {"owner","docs","proprietar[a-z]*|in locul|altei persoane|pe numele|sotiei|alcuiva|someone else|owner","Mașina poate fi prezentată și de altă persoană. Adu actul de identitate al persoanei care vine la inspecție și documentele vehiculului.","Someone other than the owner can bring the vehicle. Bring the ID of the person presenting it and the vehicle documents.","https://www.rarom.ro/?p=666"},
        {"noapt","book","fara (o )?(program[a-z]*|rezerv[a-z]*)|nu (am|mi am facut) (o )?(program[a-z]*|rezervare)|neprogramat[a-z]*|trebuie (sa ma programez|programare)|obligatorie (o )?programarea|direct la (voi|statie)|walk in[s]?|without (an? )?(appointment|booking)|need an appointment|nu am facut programare|obligatorie programarea|need to book|neprogramati|vin direct|fara sa ma programez|fara a ma programa","Da, te putem primi fără programare în limita locurilor libere. Clienții programați au prioritate. Poți alege o oră acum sau ne poți suna înainte să pleci.","Walk-ins are welcome if there is space. Customers with appointments have priority. Choose a time or call before travelling.",""},
        {"pay","book","(cu |prin )?card[a-z]*|cash|numerar|pos|plata|metode de plata|modalitati de plata|pot plati|platesc cum|pay|payment|credit card|se poate plati|cum platesc","Poți plăti la stație cu cardul sau în numerar. Pentru tariful vehiculului tău, sună la 0700 000 000.","You can pay at the station by card or in cash. Call +40 700 000 000 for the price for your vehicle.",""},
        {"duration","book","cat (timp )?(dureaza|timp dureaza|ia|astept|face|stau|timp imi ia)|cat timp imi trebuie|durat[a-z]*|dureaz[a-z]*|cate minute|in cat timp (termin|e gata|se face)|cat dure[a-z]*|how long|duration|minutes|timp de asteptare|cat tine|cat mi ar lua|cat timp aloc","Un ITP obișnuit durează aproximativ 30 de minute. Dacă este nevoie de verificări suplimentare, poate dura mai mult. Timpul de așteptare înainte de inspecție este separat.","A routine inspection takes about 30 minutes. Extra checks can take longer. Waiting time before the inspection is separate.",""},
        {"price","call","cat (ma )?(costa|platesc|e itp|este itp|face itp)|tarif[a-z]*|pret(uri|ul|urile)?|cost(ul|uri)?|cati bani|price[s]?|how much|fee[s]?|costs|cat ma ajunge|pretul|costurile|tarifele|cat este (un )?itp","Pentru prețul exact, sună la 0700 000 000 și spune dacă ai un autoturism sau o autoutilitară. La stație poți plăti cu cardul sau în numerar.","Call +40 700 000 000 with your vehicle type for the exact price. We accept cards and cash at the station.",""},
        {"download","app","aplicati[a-z]*|iphone|ios|android|ipad|apk|descarc[a-z]*|instalez|cod(ul)? qr|app store|google play|apple|download|install|mobile app","Intră pe www.station.example/aplicatie/. Pe Android descarci APK-ul semnat și confirmi instalarea. Pe iPhone sau iPad deschizi în Safari, alegi Partajați, apoi Adăugați la ecranul principal.","Open www.station.example/aplicatie/. On Android download the signed APK and confirm installation. On iPhone or iPad use Safari, Share and Add to Home Screen.",""},
        {"login","garage","cod(ul)? (otp|de acces|pe mail|pe email|primit|de verificare)|nu (am )?primit (cod[a-z]*|email[a-z]*|mail[a-z]*)|nu (imi |mi )?(vine|ajunge|primesc) (cod[a-z]*|email|mail)|parola|autentific[a-z]*|conectez|loghez|creez (un )?cont|fac (un )?cont|login|log in|sign in|password|verification code|nu (imi |mi )?(vine|ajunge|primesc) (codul|cod|email)|cod de autentificare|nu ma pot loga","Folosește e-mailul din programare. Primești un cod de 8 cifre valabil 10 minute. Verifică și Spam. Dacă ai cerut mai multe coduri, folosește-l pe ultimul. Introdu-l numai în formularul de acces, niciodată în chat.","Use your booking email. Your eight-digit code lasts 10 minutes. Check spam and use only the latest code in the login form. Never share codes in chat.",""},
        {"contact","call","contact[a-z]*|telefon[a-z]*|numar(ul)? (de )?(telefon|vostru)|cum (va |pot )?(sun|vorbesc)|adresa (de )?(email|e mail|mail)|vorbesc|operator|receptie|sun|call|phone|reach you|talk to|cum dau de voi|numar de tel|telefonic|^email$|^mail$|care e (emailul|mailul)|numar de contact|legatura cu receptia","Sună la 0700 000 000 în timpul programului sau scrie la contact@station.example.","Call +40 700 000 000 during opening hours or email contact@station.example.",""},
        {"map","map","unde (sunteti|va (aflati|gasesc)|e statia|este statia|se afla)|adresa|locatie|locatia|harta|strada|marasti|waze|maps|cum ajung|indicatii de orientare|coordinates|directions|where are you|location|address|ce strada","Suntem pe strada Exemplului nr. 1, Orașul Exemplu. Deschide harta pentru traseu.","We are at 1 Strada Exemplului, Orașul Exemplu. Open the map for directions.",""},
        {"cancel","call","anul[a-z]* (o )?(cererea|program[a-z]*|rezerv[a-z]*)|anulez|anulare|renunt la programare|nu (mai )?pot (sa )?ajung|intarzii|cancel|running late|nu (mai )?pot (sa )?ajung[a-z]*|anulat programarea|nu ajung","Pentru anulare sau întârziere sună la 0700 000 000. Dacă vrei să schimbi ora, intră la Programările mele cu e-mailul folosit la rezervare.","For cancellations or delays, call +40 700 000 000. To change the time, open your appointments using the booking email.",""},
        {"change","visits","schimb[a-z]* (ora|data|ziua|program[a-z]*|rezervarea|o programare)|programarile mele|modific[a-z]*|mut (ora|program[a-z]*|rezerv[a-z]*)|reprogram[a-z]*|confirm[a-z]* (program[a-z]*|rezervarea)|e confirmata|vizitele mele|reschedule|change my|my appointments|my booking|schimb (o )?programare|cum aflu daca e confirmata|am o programare|verific programarea","Deschide Programările mele cu adresa de e-mail din cerere. Pentru o vizită eligibilă, alege „Schimbă ora” și confirmă noul interval. Stația te sună pentru confirmare.","Open your appointments with your booking email. If eligible, choose a new time and confirm the change. The station will call to confirm.",""},
        {"watch","watch","lista (de )?asteptare|se elibereaza|aler[t]?[a-z]* (de )?loc|alerta (pentru |la )?(un )?loc|nu (sunt|gasesc|mai sunt) locuri|anunt[a-z]* (cand|daca|ma) (apare|se elibereaza)|waiting list|slot alert|cancellation alert","Selectează ziua și partea zilei. Primești un singur e-mail dacă apare un loc nou în intervalul ales. Rezervă separat ora, fiindcă alerta nu blochează locul.","Choose a date and time range. We will email you once if a new slot opens up. The alert does not book the slot.",""},
        {"reminder","garage","alerte?[a-z]* (de )?(expirare|itp)|memento|reamint[a-z]*|reamintire|reminder[s]?|notificar[a-z]*|inainte sa expire|inainte de expirare|anunta la expirare|remind me|email alert|memento","În garaj adaugă mașina și data din acte. Alege 30, 7 sau 2 zile înainte și confirmă acordul pentru e-mail. Modifică data după următoarea inspecție.","Save the expiry date from your documents in the garage. Opt into email reminders 30, 7 or 2 days in advance. Update the date after your next inspection.",""},
        {"expire","valid","expira|expirarea|expirarii|scadent[a-z]*|valabilitat[a-z]*|verific (data|itp|daca mai)|validitate|check my itp|expiry|expire[s]?","Poți verifica data în documentele mașinii sau la RAR. Nu trimite aici seria de șasiu sau numărul CIV. În Garajul meu introduci tu data, apoi poți activa alertele.","Check the expiry in your vehicle documents or on the RAR website. Do not share the VIN or CIV number here. Enter the date manually in the garage for alerts.","https://prog.rarom.ro/rarpol/"},
        {"fleet","fleet","flot[a-z]*|import[a-z]*|excel|csv|mai multe (vehicule|masini)|masini (de )?firma|fleet|multiple vehicles","Flota firmei permite până la 150 de vehicule pe cont. Importă din CSV sau lipește două coloane din Excel, fără antet. Prima conține o etichetă unică, a doua data expirării. Programează separat fiecare vehicul.","Manage up to 150 vehicles per account. Import a CSV or paste two columns from Excel without a header: a unique label and the expiry date. Each vehicle needs its own appointment.",""},
        {"garage","garage","garaj[a-z]*|salvez (masina|un vehicul)|adaug (masina|un vehicul|masini)|sterg (masina|contul)|garage|add my car","În Garajul meu, intră cu e-mailul tău și adaugă o denumire și data expirării. De aici poți edita sau elimina un vehicul. Ștergerea garajului nu anulează programările.","Sign in with your email and add a name and expiry date. You can edit or remove a vehicle. Deleting your garage does not cancel appointments.",""},
        {"docs","docs","acte[a-z]*|document(e|ele|elor)?|ce (trebuie sa )?(aduc|iau la mine)|buletin[a-z]*|talon[a-z]*|civ|rca|cartea masinii|ce imi trebuie|paperwork|what (do i |should i )?bring|documents","Pregătește actul de identitate al persoanei care vine la inspecție, talonul, cartea de identitate a vehiculului în original și RCA valabilă. Pentru leasing există condiții speciale.","Bring your ID, the registration certificate, the original vehicle identity card (CIV) and valid RCA insurance. Leased vehicles have special rules.","https://www.rarom.ro/?p=666"},
        {"notaccepted","call","remorc[a-z]*|tractor[a-z]*|gnc|gaz natural comprimat|cng|trailer|tractoare|trailers","Stația AutoTest nu verifică remorci, tractoare sau vehicule alimentate cu gaz natural comprimat (GNC). Pentru alte categorii, consultă lista stațiilor RAR.","AutoTest does not inspect trailers, tractors or compressed natural gas (CNG) vehicles. See the RAR directory for another station.","https://prog.rarom.ro/listepublice/itp.asp?judet=CJ"},
        {"power","check","hibrid[a-z]*|gpl|electric[a-z]*|4x4|tractiune integrala|integrala|awd|hybrid|lpg|all wheel drive","Pentru GPL, hibrid, electric sau tracțiune integrală, sună înainte cu marca, modelul și motorizarea. Echipa verifică dacă echipamentul stației este compatibil cu vehiculul tău.","For LPG, hybrid, electric or all-wheel-drive vehicles, call with the make, model and powertrain so the station can confirm compatibility.",""},
        {"fit","check","duba|dube|autoutilit[a-z]*|furgon[a-z]*|suv|limite[a-z]*|greutate|inaltime[a-z]*|lungime|3 5 ?t|camion[a-z]*|autoturism[a-z]*|eligibil[a-z]*|masini (verificati|acceptati)|vehicule (verificati|acceptati)|moto(cicleta)?|vin cu (o )?masina|van[s]?|vehicle limits|weight|height","AutoTest verifică autoturisme și autoutilitare de marfă. Limitele stației sunt 3.000 kg masă efectivă, 2 m înălțime și 5,2 m de la axa spate la capătul din față. Pentru alte categorii sau date incomplete, confirmă înainte prin telefon.","We inspect cars and goods vans. Station limits are 3,000 kg actual mass, 2 m height and 5.2 m from the rear axle to the front. Call for other categories or missing measurements.","https://prog.rarom.ro/listepublice/itp.asp?judet=CJ"},
        {"prep","docs","cum (ma )?pregatesc|ce (sa )?verific inainte|^ce verificati$|inainte de (itp|inspectie)|ce se verifica|prepar[a-z]*|checklist|what is checked|ce controleaza|lista de verificare","Înainte de vizită verifică luminile, semnalizarea, ștergătoarele, anvelopele și vizibilitatea. Pregătește actele și lasă acces la seria de identificare. Această listă nu înlocuiește inspecția.","Before your visit, check lights, indicators, wipers, tyres and visibility. Have your paperwork ready and leave the vehicle identifier accessible. This checklist does not replace the inspection.","https://www.rarom.ro/cs-uploads/RNTR%201.pdf"},
        {"hours","book","program(ul|ului)?|orar[a-z]*|deschis[a-z]*|inchis[a-z]*|inchideti|deschideti|lucrati|pana la ce ora|sarbatori|weekend|cand pot veni|sunteti (azi|maine) deschisi|open(ing)?|hours|close[d]?|sunday|deschis[i]?|deschis[e]?|^duminica$|^sambata$|la cat (se )?deschide|la cat (se )?inchide","Luni–vineri 09:00–17:00, sâmbătă 08:00–13:00. Duminica este închis. Pentru sărbători, confirmă telefonic înainte de deplasare.","Monday–Friday 09:00–17:00. Saturday 08:00–13:00. Closed on Sundays. Please call to confirm public holiday hours.",""},
        {"book","book","programar[a-z]*|programez|rezerv[a-z]*|loc(uri)?( liber[e]?)?|disponibil[a-z]*|liber[a-z]*|interval[a-z]*|urgent[a-z]*|^(azi|astazi|maine|sambata|duminica)( dimineata| dupa masa)?$|pot (sa )?vin (azi|maine)|ora [0-9]+|ziua de azi|book(ing)?|appointment[s]?|slot[s]?|available|today|tomorrow|saturday|^disponibilitate$|^vreau (azi|maine|sambata)$|locuri libere|aveti loc|cand ma puteti primi|cand aveti timp|can you fit me in","Alege ora, completează datele și verifică cererea înainte de trimitere. Stația confirmă telefonic.","Select a time and review your details before sending. The station will call you to confirm.",""},
        {"greet","book","^(salut|buna|buna ziua|buna seara|ajutor|hello|hi|help)$","Bună! Îți pot arăta orele libere sau te pot ajuta cu actele, durata, plata și alertele ITP. Ce ai vrea să afli?","Welcome! Ask about available appointments, documents, opening hours, payment or expiry reminders.",""},
        {"other","call","a^","Nu am un răspuns sigur pentru această situație. Sună la 0700 000 000 și echipa stației îți poate confirma detaliile.","I cannot confirm this. Please call the station at +40 700 000 000.",""}
    };

    /**
     * Decides only the reply language: a find anywhere in the text selects the English column.
     * Because it is built through pattern, each cue must stand as a whole word, so "hi" fires on
     * "hi there" but not on "hibrid". Anchored cues such as ^mobile app$ fire only when the whole
     * text is exactly that phrase. Short cues like "the", "my" and "is it" mean one English word
     * in an otherwise Romanian question switches the whole reply to English.
     */
    static final Pattern english = pattern("how|what|is it|where|when|your|are you|does|can i|do i|do you|the|my|in cash|by card|want|please|would|which|about|walk in[s]?|without|book(ing)?|payment|call|price[s]?|slot[s]?|appointment[s]?|today|saturday|tomorrow|office|hours|opening|documents|directions|address|van[s]?|open|available|application|install|download|expired|vehicle|cash or card|fleet management|multiple vehicles|waiting list|reminders?|new car|leased car|registration retained|login|forgot password|hybrid car|garage|retest|reinspection|retained|terms|cracked|taxi driver|rules|deadline|hello|help|checklist|hi|trailers|morning|afternoon|friday|sunday|monday|tuesday|wednesday|thursday|can you|inspection|how long|how much|^is there a grace period$|^warning light on$|^i drive for uber$|^mobile app$|^phone number$|^i am running late$|^cancellation alert$|^expiry date$|^import csv$");
    /**
     * Holds one compiled pattern per KB row at the same index as that row, and answer relies on
     * this pairing to map a matched index back to its row. The static block below fills it after
     * english, because static initializers run in textual order.
     */
    static final Pattern[] patterns = new Pattern[KB.length];

    static {
        // Compiles column 2 of every row, including the fallback row, so no slot is left null. An
        // invalid expression in any row throws here, and the class then fails to initialize.
        for (int i = 0; i < KB.length; i++) patterns[i] = pattern(KB[i][2]);
    }

    // Matches the alternatives only as whole words within the normalized text.
    static Pattern pattern(String regex) { return Pattern.compile("(?:^| )(?:" + regex + ")(?: |$)"); }
    /**
     * Names the three booking rows (walk-ins, payment, duration) whose replies answer may
     * concatenate. Keys are compared as literal strings, so renaming one of these keys in KB
     * quietly stops it from chaining, and no other row ever chains.
     */
    static boolean related(String key) { return key.equals("noapt") || key.equals("pay") || key.equals("duration"); }

    /**
     * Precondition: question must be non-null, because substring is called on it directly. The
     * returned array holds, in order, the matched row's key, the reply text, the row's action, its
     * link (an empty string for rows that have none) and "en" or "ro".
     */
    static String[] answer(String question) {
        // Only the first 200 characters are considered, so a topic mentioned later in a long
        // question is not seen. Math.min keeps substring from throwing on shorter input. The KB
        // expressions are lowercase, have no diacritics and put single spaces between words, so
        // they can match only text that Data.plain has brought into that form.
        String text = Data.plain(question.substring(0, Math.min(question.length(), 200)));
        // Rows are tried in KB order and the first match wins, so the order of rows sets their
        // priority. For example, "talonul retinut" hits the hold row at index 0 through talon(ul)?
        // (retinut...) before the loop reaches the docs row, whose talon[a-z]* would also match.
        // The bound patterns.length - 1 means the last row is never tested: when nothing earlier
        // matches, topic stops at that index and the fallback row is used.
        int topic = 0;
        while (topic < patterns.length - 1 && !patterns[topic].matcher(text).find()) topic++;
        // Relies on the row layout: column 1 is the action, columns 3 and 4 are the Romanian and
        // English replies, and column 5 is the link. Reordering columns in KB would silently
        // change every result.
        String[] row = KB[topic];
        // Language is decided apart from the topic. For example, "can i drive" matches the expired
        // row through its own alternative and also contains the English cue "can i" followed by a
        // space, so it gets column 4. A question made only of Romanian words gets column 3, even
        // when it matched an English alternative of a row.
        boolean englishQuestion = english.matcher(text).find();
        int column = englishQuestion ? 4 : 3;
        // Starts from the primary row's reply. Any chained replies below are taken from the same
        // column, so a combined answer never mixes languages.
        String answer = row[column];
        // Related booking topics are appended when the question also mentions them.
        if (related(row[0])) {
            // Only rows after the primary topic are scanned, because an earlier related row that
            // matched would already have been chosen as the topic. For example, "fara programare
            // plata card" first matches noapt, then the pay row's plata, so the reply is the
            // walk-in text, a space, then the payment text. When pay is the primary row, only
            // duration can follow, and a duration primary appends nothing. Key, action, link and
            // language tag still come from the primary row alone.
            for (int i = topic + 1; i < patterns.length; i++)
                if (related(KB[i][0]) && patterns[i].matcher(text).find()) answer += " " + KB[i][column];
        }
        // Column 5 is passed through unchanged, so callers get an empty string rather than null
        // when a row has no link. The tag follows the column choice and is "en" exactly when
        // column 4 was used.
        return new String[]{row[0], answer, row[1], row[5], englishQuestion ? "en" : "ro"};
    }
}
